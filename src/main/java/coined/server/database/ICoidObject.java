package coined.server.database;

/**
 * Table and column names for the object table. Each object row points to its class through
 * id_class.
 */
public interface ICoidObject {

    /**
     * The name of the table
     */
    public final static String SQL_TABLE = "c_object";
    /**
     * Primary key
     */
    public final static String COL_ID = "id";
    /**
     * The name of the name column
     */
    public final static String COL_NAME = "name";
    /**
     * The Name of the description column
     */
    public final static String COL_DESCRIPTION = "description";
    /**
     * The name of the foreign key to the appropriate class
     */
    public final static String COL_ID_CLASS = "id_class";
}
