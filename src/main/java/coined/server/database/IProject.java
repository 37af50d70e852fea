package coined.server.database;

public interface IProject {
	/**
	 * The name of the table
	 */
	public final static String SQL_TABLE = "c_project";
	

	/**
	 * The name of the primary key
	 */
	public final static String COL_ID = "id";
	
	/**
	 * The name of the name column
	 */
	public final static String COL_NAME = "name";
	
	/**
	 * The name of the comment column
	 */
	public final static String COL_COMMENT = "comment";
	
	/**
	 * The name of the picture column
	 */
	public final static String COL_IMAGE = "image";
	
	/**
	 * The name of the creation time column
	 */
	public final static String COL_CREATION_TIME = "creation_time";
	/*
	 * The name of the last modified column
	 */
	public final static String COL_LAST_MODIFIED = "last_modified";

	/**
	 * The name of the active object column
	 */
	public final static String COL_ACTIVE_OBJ = "active_obj";
	
}
