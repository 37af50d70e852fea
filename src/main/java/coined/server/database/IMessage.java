package coined.server.database;

/**
 * Table and column names for the message table. A message links a source and a destination object
 * and calls a method. It may point to a parent message and to the message it responds to. This is
 * a class, not an interface.
 */
public class IMessage {

    /**
     * The name of the table
     */
    public final static String SQL_TABLE = "c_message";

    /**
     * The name of the primary key
     */
    public final static String COL_ID = "id";

    /**
     * The id of the parent message
     */
    public final static String COL_PARENT_ID = "id_parent";

    /**
     * The id of the destination object
     */
    public final static String COL_DEST_ID = "id_dest";

    /**
     * The id of the source object
     */
    public final static String COL_SRC_ID = "id_src";
    
    /**
     * The id of the method which is called by this message
     */
    public final static String COL_METHOD_ID = "id_method";

    /**
     * The name of the creation time column of the message
     */
    public final static String COL_CREATION_TIME = "creation_time";

    /**
     * The name of the id of the response message
     */
    public final static String COL_RESPONSE_TO = "response_to";
    /**
     * The name of the count column
     */
    public final static String COL_COUNT="count";
    /**
     * The name of the id_dest_src column
     */
    public final static String COL_ID_DEST_SRC="id_dest_src";
    /**
     * The name of the kind of destination source
     */
    public final static String COL_DEST_SRC_KIND = "dest_src_kind";
}
