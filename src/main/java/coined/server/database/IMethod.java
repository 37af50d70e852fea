package coined.server.database;

/**
 * SQL_TABLE is padded with a space on each side for direct concatenation into SQL text. Each
 * method belongs to a class through id_class.
 */
public interface IMethod {

	/**
	 * The string to the name of the table
	 */
	public final static String SQL_TABLE = " c_method ";
	/**
	 * The name of the primary key column
	 */
	public final static String COL_ID = "id";
	/**
	 * The name of the column of the name of the c_method
	 */
	public final static String COL_NAME = "name";
	/**
	 * The name of the column where the description is stored 
	 */
	public final static String COL_DESCRIPTION = "description";
	/**
	 * References the class column
	 */
	public final static String COL_ID_CLASS = "id_class";
	/**
	 * References the return type of this method 
	 */
	public final static String COL_RET_TYPE = "return_type";
}
