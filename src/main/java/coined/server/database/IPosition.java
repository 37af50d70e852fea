package coined.server.database;

/**
 * Stores the x and y location of one object, keyed by id_object.
 */
public interface IPosition {

	/**
	 * The name of the table
	 */
	public final static String SQL_TABLE = "c_position";
	/**
	 * The reference to the coid object
	 */
	public final static String COL_OBJ_ID = "id_object";
	/**
	 * The location x coordinate of the coid object
	 */
	public final static String COL_X = "loc_x";
	/**
	 * The y coordinate of the coid object
	 */
	public final static String COL_Y = "loc_y";

}
