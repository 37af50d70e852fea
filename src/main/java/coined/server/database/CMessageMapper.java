package coined.server.database;

import coined.server.exceptions.DatabaseException;
import coined.server.model.CMessage;
import coined.server.model.MsgParam;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * MySQL persistence mapper for objects of the {@code CMessage} class.
 */
public class CMessageMapper {
  private Database database = null;

  private Logger logger = null;


  
  /**
   * Every public method takes its own connection from database and closes it in finally, so the
   * mapper keeps no connection between calls.
   */
  public CMessageMapper(Database database) {
    this.logger = Logger.getLogger(CMessageMapper.class);
    this.database = database;
  }

  
  /**
   * Store a {@code CMessage} and its parameters into the database.<br><br>
   *
   * This is a write operation and requires a synchronized-block.
   * 
   * @param oMessage Message to be stored.
   * @param projectID ID of the project the message belongs to.
   *
   * @throws DatabaseException If storing the {@code Message} (or any related)
   * failed.
   *
   * @see #findByID(long) findByID()
   * @see #findByIDs(long[]) findByIDs()
   * @see #getCMessagesByProject(long) getCMessagesByProject()
   * @see #delete(long) delete()
   */
  public void insert(CMessage oMessage, long projectID) throws DatabaseException {
    int offset = 1;
    String sqlValues = "";
    long id = 0;
    long count = 0;
    PreparedStatement stmt = null;
    Connection con = null;
    ResultSet rs = null;

    try {
      con = database.getConnection();
      
      
      // Finds the highest count among the messages whose destination object belongs to a class of
      // this project, joined through c_object and c_class. Reading this count and inserting the
      // row are separate statements, so callers must serialize inserts as the comment above
      // requires, or two messages can receive the same count.
      String sqlStr = "SELECT MAX(c_message.count) c FROM " +
          "c_message,c_object,c_class WHERE " +
          "c_message.id_dest=c_object.id AND c_object.id_class=c_class.id AND c_class.id_project=?";
      
      stmt = con.prepareStatement(sqlStr);
      stmt.setLong(1, projectID);
  
      rs = stmt.executeQuery();
      if (rs.next()) {
        count = rs.getLong(1);
      }
      // Prefix increment: with 5 as the highest count in the project the new one gets count 6, and
      // the first message of a project gets 1 (MAX is NULL, read as 0).
      oMessage.setCount(++count); // we know the max So far
      rs.close();
      stmt.close();
  
      
      
        // Building INSERT string
        sqlValues = String.format(
            "INSERT INTO %s SET %s=?, %s=?, %s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?",
            IMessage.SQL_TABLE, IMessage.COL_SRC_ID, IMessage.COL_DEST_ID, IMessage.COL_METHOD_ID,
            IMessage.COL_CREATION_TIME, IMessage.COL_RESPONSE_TO, IMessage.COL_COUNT, IMessage.COL_PARENT_ID,
            IMessage.COL_ID_DEST_SRC, IMessage.COL_DEST_SRC_KIND);

        // Building PreparedStatement
        stmt = con.prepareStatement(sqlValues, PreparedStatement.RETURN_GENERATED_KEYS);
  
        assert(oMessage != null);
  
        // Bind order must follow the column list of the INSERT string: id_src, id_dest, id_method,
        // creation_time, response_to, count, id_parent, id_dest_src, dest_src_kind.
        stmt.setLong(offset,oMessage.getSrcID() );
        offset++;
        stmt.setLong(offset, oMessage.getDestID());
        offset++;
        stmt.setLong(offset, oMessage.getMethod());
        offset++;
        stmt.setLong(offset, oMessage.getCreationTime());
        offset++;
        stmt.setLong(offset, oMessage.getResponseTo());
        offset++;
        stmt.setLong(offset, oMessage.getCount());
        offset++;
        stmt.setLong(offset, oMessage.getParentID());
        offset++;
        stmt.setLong(offset, oMessage.getDestSrcID());
        offset++;
        stmt.setInt(offset, oMessage.getDestSrcKind());
        
      stmt.execute();
  
      // Get the ID created for the oMessage
      rs = stmt.getGeneratedKeys();
      // If no generated key comes back, id stays 0, the message is given ID 0 and its parameters
      // are not stored.
      if (rs.next()) {
        id = rs.getLong(1);
      }
      
      stmt.clearParameters();
      oMessage.setID(id);
  
      // if MsgParams were sent along, we have to store them, too
      if (id != 0) {
        MsgParam[] params = oMessage.getParams();
        if (params != null && params.length != 0) {
          offset = 1;
  
          // All parameters go into one multi-row INSERT. For three parameters the statement ends
          // in three "(?,?,?,?,?,?)" groups, 18 placeholders, and offset runs from 1 to 18, six
          // per parameter.
          sqlValues = String.format("INSERT INTO %s (%s,%s,%s,%s,%s,%s) VALUES ",
                  "c_msg_param", "name", "value", "id_msg",
                  "id_method_param", "type", "is_local");
          String valueEntry = " (?,?,?,?,?,?) ";
          logger.debug(sqlValues);
  
          // dynamic assembly for INSERT statement that adds all objects in a single run
          int i=0;
          sqlValues += valueEntry;
          for (i=1; i < params.length; i++) {
            sqlValues += "," + valueEntry;
          }
         
  
          rs.close();
          stmt.close();
          stmt = con.prepareStatement(sqlValues, PreparedStatement.RETURN_GENERATED_KEYS);

          // Adding every MsgParam into the PreparedStatement
          for (i=0; i<params.length; i++) {
            assert(params[i] != null);
            stmt.setString(offset++, params[i].getName());
            stmt.setString(offset++, params[i].getValue());
            // Every parameter row points at the message just inserted.
            stmt.setLong(offset++, id);
            stmt.setLong(offset++, params[i].getMethodParamID());
            stmt.setLong(offset++, params[i].getType());
            // is_local is stored as 1 or 0.
            stmt.setByte(offset++, params[i].isLocal() ?(byte)1 : (byte)0);
          }
          stmt.execute();
  
          // Generate IDs for all MsgParams
          rs = stmt.getGeneratedKeys();
          // Assignments are created over the same connection con, before it is closed below.
          CAssignmentMapper mapper = new CAssignmentMapper();
          // Generated keys are paired with params by position, so they must come back in VALUES
          // order. If fewer keys come back, the remaining params keep their ID and get no
          // assignment. The variable id is reused here, and the message already holds its own ID.
          for (i=0; i<params.length; i++) {
            if (rs.next()) {
              id = rs.getLong(1);
              params[i].setID(id);
              // try to create an Assignment for all src parameters
              mapper.createAssignment(con, params[i], oMessage.getCreationTime()-1, projectID);
            }
          }
        }
      }

    } catch (SQLException ex) {
      throw new DatabaseException("CMessage INSERT failed (" + ex + ")", ex);

    } finally {
      try {
        if (rs != null) {
          rs.close();
          rs = null;
        }
        if (stmt != null) {
          stmt.close();
          stmt = null;
        }
        if (con != null) {
          con.close();
          con = null;
        }
      } catch (SQLException ex) {
        // unimportant
      }
    }
  }

  /**
   * Delete a {@code CMessage} and its responses from the database.
   * 
   * @param id ID of the {@code CMessage} to be deleted.
   *
   * @throws DatabaseException If deleting the {@code oMessage} failed.
   */
  public void delete(long id) throws DatabaseException {

    Connection con = null;
    Statement stmt = null;

    try {
      con = database.getConnection();
      // Removes the message and the rows whose id_parent equals id. A row whose id_parent points
      // at one of those rows is not removed.
      stmt = con.createStatement();

      // Instead of deleting just the object, delete all responses, too.
      stmt.execute("DELETE FROM " + IMessage.SQL_TABLE + " WHERE " + IMessage.COL_ID + "=" + id
          + " or " + IMessage.COL_PARENT_ID + "=" + id);

      // Closing again in finally is a no-op for an already closed Statement.
      stmt.close();

    } catch (SQLException e) {
      throw new DatabaseException("CMessage DELETE failed", e);

    } finally {
      try {
        if (stmt != null) {
          stmt.close();
          stmt = null;
        }
        if (con != null) {
          con.close();
          con = null;
        }
      } catch (SQLException ex) {
      }
    }
  }


  /**
   * Read a {@code CMessage} out of the database.
   * 
   * @param id ID of the {@code CMessage} to be fetched.
   *
   * @throws DatabaseException If fetching the {@code oMessage} failed.
   *
   * @see #findByIDs(long[]) findByIDs()
   * @see #delete(long) delete()
   */
  public CMessage findByID(long id) throws DatabaseException {

    CMessage oMessage = null;
    ResultSet rs = null;
    PreparedStatement stmt = null;
    Connection con = null;

    try {
      con = database.getConnection();
      stmt = con.prepareStatement(String.format(
          "SELECT * FROM %s WHERE %s=?", IMessage.SQL_TABLE, IMessage.COL_ID));
      stmt.setLong(1, id);

      rs = stmt.executeQuery();
      // Returns null when no row has this id.
      if (rs.next()) {
        oMessage = readOMessage(rs);
      }
      stmt.clearParameters();

    } catch (SQLException ex) {
      throw new DatabaseException("CMessage SELECT failed", ex);

    } finally {
      try {
        if (rs != null) {
          rs.close();
          rs = null;
        }
        if (stmt != null) {
          stmt.close();
          stmt = null;
        }
        if (con != null) {
          con.close();
          con = null;
        }
      } catch (SQLException ex) {
      }
    }
    return oMessage;
  }

  
  /**
   * Get multiple {@code CMessage}s in one database access.
   * 
   * @param oMessageIDs IDs of {@code CMessage}s to be fetched.
   *
   * @throws DatabaseException If fetching failed.
   *
   * @see #findByID(long) findByID()
   * @see #delete(long) delete()
   */
  public List<CMessage> findByIDs(long[] oMessageIDs)
      throws DatabaseException {

    List<CMessage> oMessages = null;
    ResultSet rs = null;
    Statement stmt = null;
    Connection con = null;

    try {
      // A null array returns null. An empty array fails on oMessageIDs[0] with
      // ArrayIndexOutOfBoundsException, which is not wrapped in DatabaseException.
      if (oMessageIDs == null) {
        return oMessages;
      }

      //concatenate the list of IDs to one parameter string
      String whereClause = oMessageIDs[0] + "";
      // Example: {4, 9, 12} gives "4,9,12" and the clause "id in (4,9,12)".
      for (int i = 1; i < oMessageIDs.length; i++) {
        whereClause += "," + oMessageIDs[i];
      }

      // Rows come back ordered by creation_time, not in the order of the IDs. Unknown IDs are
      // skipped, a duplicate ID yields one row, and no match returns null, not an empty list.
      String sql = String.format("SELECT * FROM %s WHERE %s in (%s) ORDER BY %s", 
          IMessage.SQL_TABLE, IMessage.COL_ID, whereClause, IMessage.COL_CREATION_TIME);

      con = database.getConnection();
      stmt = con.createStatement();

      rs = stmt.executeQuery(sql);
      if (rs.next()) {
        oMessages = readOMessages(rs);
      }

      return oMessages;

    } catch (SQLException ex) {
      throw new DatabaseException("SELECT failed", ex);

    } finally {
      try {
        if (rs != null) {
          rs.close();
          rs = null;
        }
        if (stmt != null) {
          stmt.close();
          stmt = null;
        }
        if (con != null) {
          con.close();
          con = null;
        }
      } catch (SQLException ex) {
      }
    }
  }


  /**
   * Read a list of {@code CMessage}s out of the database for one project
   * 
   * @param projectID ID of the project for which the {@code oMessage}s
   * should be fetched
   *
   * @throws DatabaseException If fetching failed
   *
   * @see #findByID(long) findByID()
   * @see #delete(long) delete()
   */
  public List<CMessage> getCMessagesByProject(long projectID)
      throws DatabaseException {

    List<CMessage> oMessages = null;
    ResultSet rs = null;
    PreparedStatement stmt = null;
    Connection con = null;

    try {
      con = database.getConnection();
  
      // SELECT * over three tables returns columns with equal names such as id, so readOMessage
      // reads c_message-qualified names. A project without messages gives null rather than an
      // empty list.
      String sqlStr = "SELECT * FROM " +
          "c_message,c_object,c_class WHERE " +
          "c_message.id_dest=c_object.id AND c_object.id_class=c_class.id AND c_class.id_project=? ORDER BY " +
          IMessage.COL_CREATION_TIME;
      
      
      logger.debug(sqlStr);
      
      stmt = con.prepareStatement(sqlStr);
      stmt.setLong(1, projectID);
      
      rs = stmt.executeQuery();
      if (rs.next()) {
        oMessages = readOMessages(rs);
      }
      stmt.clearParameters();

    } catch (SQLException ex) {
      throw new DatabaseException("SELECT failed" + ex, ex);

    } finally {
      try {
        if (rs != null) {
          rs.close();
          rs = null;
        }
        if (stmt != null) {
          stmt.close();
          stmt = null;
        }
        if (con != null) {
          con.close();
          con = null;
        }
      } catch (SQLException ex) {
      }
    }
    return oMessages;
  }
  
  // ---------------------------------------------------------------------
  // utility methods for transforming ResultSets to objects
  // ---------------------------------------------------------------------

  /**
   * Utility method for reading in multiple {@code CMessage} objects
   * from a {@code ResultSet}, starting at its current row.
   *
   * @param rs {@code java.sql.ResultSet} with objects.
   *
   * @return List of the {@code CMessage} objects read in.
   */
  private List<CMessage> readOMessages(ResultSet rs) throws SQLException {

    List<CMessage> oMessages = new ArrayList<CMessage>();

    // The caller has already moved rs to the first row. That row is read before next() is called
    // again.
    oMessages.add(readOMessage(rs));
    while (rs.next()) {
      oMessages.add(readOMessage(rs));
    }

    return oMessages;
  }

  /**
   * Utility method for reading in a single {@code CMessage} objects
   * from a {@code ResultSet}.
   *
   * @param rs {@code java.sql.ResultSet} with {@code Message} objects.
   *
   * @return The {@code CMessage} at the current row.
   */
  private CMessage readOMessage(ResultSet rs) throws SQLException {

    CMessage oMessage = new CMessage();
    // Qualifying with the table name lets the same reader serve the single-table queries and the
    // three-table join in getCMessagesByProject, where a bare id would be ambiguous.
    String fq = IMessage.SQL_TABLE + ".";

    oMessage.setID(rs.getLong(fq + IMessage.COL_ID));
    oMessage.setSrcID(rs.getLong(fq + IMessage.COL_SRC_ID));
    oMessage.setDestID(rs.getLong(fq + IMessage.COL_DEST_ID));
    oMessage.setMethod(rs.getLong(fq + IMessage.COL_METHOD_ID));
    oMessage.setCreationTime(rs.getLong(fq + IMessage.COL_CREATION_TIME));
    oMessage.setResponseTo(rs.getLong(fq + IMessage.COL_RESPONSE_TO));
    oMessage.setCount(rs.getLong(fq + IMessage.COL_COUNT));
    oMessage.setParentID(rs.getLong(fq + IMessage.COL_PARENT_ID));
    oMessage.setDestSrcID(rs.getLong(fq + IMessage.COL_ID_DEST_SRC));
    oMessage.setDestSrcKind(rs.getInt(fq + IMessage.COL_DEST_SRC_KIND));
    
    return oMessage;
  }

}
