package coined.server.database;

/**
 * Table and column names for the assignment table. An assignment stores a source and a
 * destination, each as an id plus a kind column, together with the new value, a timestamp and the
 * project.
 */
public class ICAssignment {

    /**
     * The name of the table
     */
    public final static String SQL_TABLE = "c_assignment";
    /**
     * The name of the primary key
     */
    public final static String COL_ID = "id";
    /**
     * The name of the timestamp column
     */
    public final static String COL_TIMESTAMP = "timestamp";
    /**
     * The name of the destination Id column
     */
    public final static String COL_ID_DEST = "id_dest";
    /**
     * The name of the destination kind column
     */
    public final static String COL_DEST_KIND = "dest_kind";
    /**
     * The name of the source Id column
     */
    public final static String COL_ID_SRC = "id_src";
    /**
     * The name of the source kind column
     */
    public final static String COL_SRC_KIND = "src_kind";
    /**
     * The name of the value column
     */
    public final static String COL_NEW_VALUE = "new_value";
    /**
     * The name of the project column
     */
    public final static String COL_ID_PROJECT = "id_project";
}
