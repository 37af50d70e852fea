package coined.server.database;

/**
 * Names used by FieldValueMapper. The key column is named map_key. Each value row links one object
 * to one field.
 */
public interface IFieldValue {

	/**
	 * The name of the table
	 */
	public final static String SQL_TABLE = "c_fieldvalue";
	/**
	 * The name of the primary key
	 */
	public final static String COL_ID = "id";
	/**
	 * the name of the value column
	 */
	public final static String COL_VALUE = "value";
	/**
	 * The name of the column for the parent object
	 */
	public final static String COL_ID_OBJECT = "id_object";
	/**
	 * The name of the column for the parent field where this value is associated to
	 */
	public final static String COL_ID_FIELD = "id_field";
	/**
	 * The name of the key for key type classes of fields 
	 */
	public final static String COL_KEY="map_key";
}
