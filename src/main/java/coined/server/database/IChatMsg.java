package coined.server.database;

/**
 * Table and column names used by ChatMsgMapper. The interface is package-private, so only classes
 * in coined.server.database can use these constants.
 */
interface IChatMsg {

	/**
	 * The name of the table
	 */
	public final static String SQL_TABLE = "c_chatmsg";

	/**
	 * The name of the primary key
	 */
	public final static String COL_ID = "id";

	/**
	 * The name of the text column
	 */
	public final static String COL_TEXT = "text";

	/**
	 * The name of the user id column
	 */
	public final static String COL_USER_ID = "id_user";

	/**
	 * The name of the creation time column of the chatmsg
	 */
	public final static String COL_CREATION_TIME = "creation_time";
	
	/**
	 * The name of the reference to the object for which this chatMsg is
	 */
	public final static String COL_OBJ_ID = "id_object";
	
	/**
	 * Reference to the project in which the chatMsg was created
	 */
	public final static String COL_PROJECT_ID = "id_project";
	
}
