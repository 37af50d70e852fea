package coined.server.database;

/**
 * SQL_TABLE carries a space on each side, so it can be concatenated between SQL keywords without
 * extra spacing. It is not a bare name.
 */
public interface IField {
	
	/**
	 * The name of the table
	 */
	public final static String SQL_TABLE = " c_field ";
	/**
	 * The name of the primary key
	 */
	public final static String COL_ID = "id";
	/**
	 * The name of the type column
	 */
	public final static String COL_TYPE = "type";
	/**
	 * The name of the name column
	 */
	public final static String COL_NAME = "name";
	/**
	 * The name of the description column
	 */
	public final static String COL_DESCRIPTION = "description";
	/**
	 * The reference to the field's class
	 */
	public final static String COL_ID_CLASS = "id_class";
	/**
	 * The kind of cardinality this field has
	 */
	public final static String COL_CARDINALITY = "cardinality";
	
}
