package coined.server.database;

/**
 * this interface holds strings for the relations of users to projects
 *
 */
public interface IUserToProject {
	/**
	 * The name of the table
	 */
	public final static String SQL_TABLE = "c_user_project ";

	/**
	 * The name of the user column
	 */
	public final static String COL_USER_ID = "id_user";
	/**
	 * The name of the project column
	 */
	public final static String COL_PROJECT_ID = "id_project";
	
}
