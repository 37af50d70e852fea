package coined.server.database;

/**
 * Table and column names for the class table. Each class row belongs to a project and references a
 * user through id_user.
 */
public interface ICClass {

    /**
     * The name of the table
     */
    public final static String SQL_TABLE = "c_class";
    /**
     * The name of the primary key
     */
    public final static String COL_ID = "id";
    /**
     * The name of the class name column
     */
    public final static String COL_NAME = "name";
    /**
     * The name of the description text column
     */
    public final static String COL_DESCRIPTION = "description";
    /**
     * The name of project column
     */
    public final static String COL_ID_PROJECT = "id_project";
    /**
     * The name of user column
     */
    public final static String COL_ID_USER = "id_user";
}
