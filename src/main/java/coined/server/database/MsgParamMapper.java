/*
 * Reads and writes rows of the c_msg_param table for MsgParam objects; each call takes its own
 * connection from the shared Database and closes it in a finally block. insert and update bind the
 * same six columns in the same order, and both then pass the param, the project ID and the
 * still-open connection to createAndInsertAssignment, so an assignment is attempted after each
 * write. The lookups map rows through readMsgParam, the one place where column names are turned
 * back into MsgParam fields, and readMsgParams expects the cursor to be on the first row already.
 * A SQLException is rethrown as DatabaseException, while errors during cleanup are swallowed.
 */
package coined.server.database;

import coined.server.exceptions.DatabaseException;
import coined.server.model.MsgParam;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MsgParamMapper {
    /**
     * Source of the connection each method opens and closes itself; no connection is held between
     * calls.
     */
    private Database database = null;
    private Logger logger = null;

    public MsgParamMapper(Database database) {
        logger = Logger.getLogger(MsgParamMapper.class);

        this.database = database;
    }

    /**
     * Writes param as a new row, copies the generated key into param with setID, then records an
     * assignment for projectID. If the driver returns no generated key, the ID becomes 0. param
     * must not be null: the assert only fires when assertions are enabled, and otherwise a
     * NullPointerException escapes past the SQLException handler, though finally still closes the
     * connection.
     */
    public void insert(MsgParam param, long projectID) throws DatabaseException {
        // offset is the 1-based JDBC parameter index, so the setters below must follow the column
        // order in the SQL: name is 1 and id_method_param is 6.
        int offset = 1;
        String sqlValues = "";
        long id = 0;
        PreparedStatement stmt = null;
        Connection con = null;
        ResultSet rs = null;

        try {
            con = database.getConnection();

            // This is an INSERT ... SET statement; format only fills in the fixed table and column
            // names, and every value goes through the six placeholders.
            sqlValues = String.format("INSERT INTO %s SET %s=?,%s=?,%s=?,%s=?,%s=?,%s=?",
                    "c_msg_param", "name", "value", "id_msg", "type",
                    "is_local", "id_method_param");
            logger.debug(sqlValues);
            // RETURN_GENERATED_KEYS lets getGeneratedKeys below return the id the database
            // assigned.
            stmt = con.prepareStatement(sqlValues, Statement.RETURN_GENERATED_KEYS);

            assert(param != null);

            stmt.setString(offset, param.getName());
            offset++;

            stmt.setString(offset, param.getValue());
            offset++;

            stmt.setLong(offset, param.getMsgID());
            offset++;

            stmt.setLong(offset, param.getType());
            offset++;

            // is_local is stored as a byte flag, 1 for true and 0 for false; readMsgParam reads
            // any non-zero byte as true.
            stmt.setByte(offset, param.isLocal() ? (byte) 1 : (byte) 0);
            offset++;

            stmt.setLong(offset, param.getMethodParamID());

            stmt.execute();

            rs = stmt.getGeneratedKeys();

            if (rs.next()) {
                id = rs.getLong(1);
            }
            
            stmt.clearParameters();
            // The ID is set before the assignment step, so param already carries the new key when
            // it is handed over.
            param.setID(id);

            // Runs on the same open connection before finally closes it; if it throws, the
            // exception propagates even though the row has already been inserted.
            createAndInsertAssignment(param,projectID,con);
        }
        catch (SQLException ex) {
            throw new DatabaseException("MsgParam INSERT failed " + ex, ex);
        }
        finally {
            //Clean up..
            try {
                // Resources are closed in the reverse order of opening: result set, then
                // statement, then connection.
                if(rs != null) {
                    rs.close();
                    rs = null;
                }
                if(stmt != null) {
                    stmt.close();
                    stmt = null;
                }
                if(con != null) {
                    con.close();
                    con = null;
                }
            } catch (SQLException e) {}
        }
    }

    /**
     * Creates a new CAssignmentMapper for each call and passes it the caller's connection, the
     * param, 0 and projectID; this method neither opens nor closes a connection.
     */
    private void createAndInsertAssignment(MsgParam param, long projectID, Connection con) throws DatabaseException {
        CAssignmentMapper mapper = new CAssignmentMapper();
        mapper.createAssignment(con, param, 0, projectID);
    }

    /**
     * Rewrites all six columns of the row whose id equals param.getID(), then records an
     * assignment for projectID as insert does. If no row has that id, the UPDATE changes nothing
     * and raises no error, and createAndInsertAssignment is still called.
     */
    public void update(MsgParam param, long projectID) throws DatabaseException {
        // Prints the source and source kind of the param's last assignment to standard output,
        // before any database work.
        System.out.println("MsgParam assigned from: " + param.getLastAssignmentSrc() + ":" + param.getLastAssignmentSrcKind());
        int offset = 1;
        String sqlValues = "";
        PreparedStatement stmt = null;
        Connection con = null;
        ResultSet rs = null;

        try {
            con = database.getConnection();

            // Seven placeholders: the six data columns in the same order as insert, then the id in
            // the WHERE clause.
            sqlValues = String.format("UPDATE %s SET %s=?,%s=?,%s=?,%s=?,%s=?,%s=? WHERE %s=?",
                    "c_msg_param", "name", "value", "id_msg", "type",
                    "is_local", "id_method_param", "id");
            logger.debug(sqlValues);
            stmt = con.prepareStatement(sqlValues);

            assert(param != null);

            stmt.setString(offset, param.getName());
            offset++;

            stmt.setString(offset, param.getValue());
            offset++;

            stmt.setLong(offset, param.getMsgID());
            offset++;

            stmt.setLong(offset, param.getType());
            offset++;

            stmt.setByte(offset, param.isLocal() ? (byte) 1 : (byte) 0);
            offset++;

            stmt.setLong(offset, param.getMethodParamID());
            offset++;

            // The seventh index binds the WHERE key, so the row being changed is chosen by the
            // param's own ID.
            stmt.setLong(offset, param.getID());


            stmt.execute();

            stmt.clearParameters();

            createAndInsertAssignment(param,projectID,con);
        }
        catch (SQLException ex) {
            throw new DatabaseException("MsgParam UPDATE failed " + ex, ex);
        }
        finally {
            //Clean up..
            try {
                if(rs != null) {
                    rs.close();
                    rs = null;
                }
                if(stmt != null) {
                    stmt.close();
                    stmt = null;
                }
                if(con != null) {
                    con.close();
                    con = null;
                }
            } catch (SQLException e) {}
        }
    }

    /**
     * Removes the row with the given id; an id that matches nothing changes no rows and raises no
     * error.
     */
    public void delete(long id) throws DatabaseException {
        Connection con = null;
        Statement stmt = null;

        try {
            con = database.getConnection();

            stmt = con.createStatement();
            stmt.execute("DELETE FROM c_msg_param WHERE id=" + id);
            // Closing here and again in finally does no harm, because JDBC makes close on an
            // already closed Statement a no-op.
            stmt.close();

        } catch (SQLException e) {
            throw new DatabaseException("MsgParam DELETE failed", e);
        }
        finally {
            try {
                if(stmt != null) {
                    stmt.close();
                    stmt = null;
                }
                if(con != null) {
                    con.close();
                    con = null;
                }
            } catch (SQLException e) {
                //Ignore exception when trying to clean up
            }
        }
    }

    /**
     * Returns the row with this id as a MsgParam, or null when no row matches.
     */
    public MsgParam findByID(long id) throws DatabaseException {
        MsgParam param = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Connection con = null;

        try {
            con = database.getConnection();

            stmt = con.prepareStatement(String.format("SELECT * FROM %s WHERE %s=?", "c_msg_param", "id"));
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if(rs.next()) {
                param = readMsgParam(rs);
            }
            stmt.clearParameters();
        }
        catch (SQLException ex) {
            throw new DatabaseException("MsgParam SELECT failed", ex);
        }
        finally {
            //Clean up..
            try {
                if(rs != null) {
                    rs.close();
                    rs = null;
                }
                if(stmt != null) {
                    stmt.close();
                    stmt = null;
                }
                if(con != null) {
                    con.close();
                    con = null;
                }
            } catch (SQLException e) {}
        }
        return param;
    }

    /**
     * Returns the params of one message sorted by is_local and then name, so non-local entries (0)
     * come before local ones (1). When no row matches it returns null rather than an empty list,
     * so callers must check for null.
     */
    public List<MsgParam> getParamsByMsgID(long msgID) throws DatabaseException {
        List<MsgParam> params = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Connection con = null;

        try {
            con = database.getConnection();

            stmt = con.prepareStatement("SELECT * FROM c_msg_param WHERE id_msg=? ORDER BY is_local,name");
            stmt.setLong(1, msgID);
            rs = stmt.executeQuery();
            // This first next() both tests for rows and positions the cursor, which is why
            // readMsgParams reads the current row before it advances.
            if(rs.next()) {
                params = readMsgParams(rs);
            }
            stmt.clearParameters();
        }
        catch (SQLException ex) {
            throw new DatabaseException("SELECT failed" + ex, ex);
        }
        finally {
            //Clean up..
            try {
                if(rs != null) {
                    rs.close();
                    rs = null;
                }
                if(stmt != null) {
                    stmt.close();
                    stmt = null;
                }
                if(con != null) {
                    con.close();
                    con = null;
                }
            } catch (SQLException e) {}
        }
        return params;
    }

    /**
     * Precondition: rs is already on a valid row. With three rows, the caller's next() moves to
     * row 1 and this method adds it; the loop then adds rows 2 and 3 and stops when next() returns
     * false.
     */
    private List<MsgParam> readMsgParams(ResultSet rs) throws SQLException {
        List<MsgParam> params = new ArrayList<>();

        params.add(readMsgParam(rs));

        while(rs.next()) {
            params.add(readMsgParam(rs));
        }

        return params;
    }

    /**
     * Maps the current row by column name. A NULL in a numeric column comes back as 0 from getLong
     * or getByte, so a NULL is_local reads as false.
     */
    private MsgParam readMsgParam(ResultSet rs) throws SQLException {
        MsgParam param = new MsgParam();

        param.setID(rs.getLong("id"));
        param.setName(rs.getString("name"));
        param.setValue(rs.getString("value"));
        param.setMsgID(rs.getLong("id_msg"));
        param.setType(rs.getLong("type"));
        param.setLocal(rs.getByte("is_local") != 0);
        param.setMethodParamID(rs.getLong("id_method_param"));

        return param;
    }
}
