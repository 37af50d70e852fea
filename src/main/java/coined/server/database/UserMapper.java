/*
 * Stores User objects in the user table. The password column is encrypted with the database's
 * ENCODE function on write and decrypted with DECODE on read, under an extra alias column. insert
 * and update bind ten values in one fixed order with the password last, and update adds the ID as
 * an eleventh. findByID and findByNickname share one query shape and map the row through readUser,
 * which takes the password from the decoded alias rather than the stored column. Each method opens
 * and closes its own connection and turns SQL errors into DatabaseException.
 */
package coined.server.database;

import coined.server.exceptions.DatabaseException;
import coined.server.model.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class UserMapper {
    final String SQL_DELETE = "DELETE FROM c_user WHERE id=?";
    final String SQL_DELETEALL = "DELETE FROM c_user ";
    private Database database = null;
    /**
     * Set in the constructor and used only by findByNickname to log the prepared statement.
     */
    private Logger logger;

    public UserMapper(Database database) {
        this.database = database;
        logger = Logger.getLogger(UserMapper.class);
    }

    /**
     * Adds user as a new row and sets its ID from the generated key, or to 0 if none comes back.
     * The password is sent as a bound parameter and encrypted by the database inside the INSERT
     * itself.
     */
    public void insert(User user) throws DatabaseException {
        int offset = 1;
        String sqlValues = "";
        long id = 0;
        PreparedStatement stmt = null;
        Connection con = null;
        ResultSet rs = null;

        try {
            con = database.getConnection();

            // ENCODE(?, key) wraps the tenth placeholder: format splices the key literal into the
            // SQL text, while the password stays a parameter. The same key literal must appear in
            // the DECODE of both finders, or stored passwords cannot be read back.
            sqlValues = String.format("INSERT INTO %s SET %s=?, %s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=ENCODE(?,'%s')",
                    IUser.SQL_TABLE, IUser.COL_NICKNAME, IUser.COL_LASTNAME, IUser.COL_FIRSTNAME, IUser.COL_COMMENT,
                    IUser.COL_IMAGE, IUser.COL_EMAIL, IUser.COL_CREATION_TIME, IUser.COL_LAST_MODIFIED,
                    IUser.COL_LAST_LOGON, IUser.COL_PASSWORD,
                    "CRYPT_KEY_PLACEHOLDER");
            stmt = con.prepareStatement(sqlValues, Statement.RETURN_GENERATED_KEYS);

            assert(user != null);

            stmt.setString(offset, user.getNickName());
            offset++;

            stmt.setString(offset, user.getLastName());
            offset++;

            stmt.setString(offset, user.getFirstName());
            offset++;

            stmt.setString(offset, user.getComment());
            offset++;

            // The image is bound as raw bytes, matching the getBytes call in readUser.
            stmt.setBytes(offset, user.getImage());
            offset++;

            stmt.setString(offset, user.getEmail());
            offset++;

            stmt.setLong(offset, user.getCreationTime());
            offset++;

            stmt.setLong(offset, user.getLastModified());
            offset++;

            stmt.setLong(offset, user.getLastLogon());
            offset++;

            // This tenth parameter is the value ENCODE receives, so the index must stay in step
            // with the ENCODE position in the SQL.
            stmt.setString(offset, user.getPassword());

            stmt.execute();

            rs = stmt.getGeneratedKeys();

            if (rs.next()) {
                id = rs.getLong(1);
            }
            
            stmt.clearParameters();
            user.setID(id);
        }
        catch (SQLException ex) {
            throw new DatabaseException("User INSERT failed", ex);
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
     * Rewrites every column, including the password, which is encrypted again with the same key.
     * The user's password field must therefore hold plain text, as readUser provides it, or the
     * stored value is encrypted twice.
     */
    public void update(User user) throws DatabaseException {
        int offset = 1;
        String sqlValues = "";
        PreparedStatement stmt = null;
        Connection con = null;
        ResultSet rs = null;

        try {
            con = database.getConnection();

            // Eleven placeholders: the ten used by insert, then the ID in the WHERE clause.
            sqlValues = String.format("UPDATE %s SET %s=?, %s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=ENCODE(?,'%s') WHERE %s=?",
                    IUser.SQL_TABLE, IUser.COL_NICKNAME, IUser.COL_LASTNAME, IUser.COL_FIRSTNAME, IUser.COL_COMMENT,
                    IUser.COL_IMAGE, IUser.COL_EMAIL, IUser.COL_CREATION_TIME, IUser.COL_LAST_MODIFIED,
                    IUser.COL_LAST_LOGON, IUser.COL_PASSWORD,
                    "CRYPT_KEY_PLACEHOLDER", IUser.COL_ID);
            stmt = con.prepareStatement(sqlValues);

            assert(user != null);

            stmt.setString(offset, user.getNickName());
            offset++;

            stmt.setString(offset, user.getLastName());
            offset++;

            stmt.setString(offset, user.getFirstName());
            offset++;

            stmt.setString(offset, user.getComment());
            offset++;

            stmt.setBytes(offset, user.getImage());
            offset++;

            stmt.setString(offset, user.getEmail());
            offset++;

            stmt.setLong(offset, user.getCreationTime());
            offset++;

            stmt.setLong(offset, user.getLastModified());
            offset++;

            stmt.setLong(offset, user.getLastLogon());
            offset++;

            stmt.setString(offset, user.getPassword());
            offset++;

            // The eleventh index binds the ID that picks the row.
            stmt.setLong(offset, user.getID());

            stmt.execute();
            stmt.clearParameters();
        }
        catch (SQLException ex) {
            throw new DatabaseException("User UPDATE failed", ex);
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
     * Returns the user with this id, or null. The query selects every column plus the decoded
     * password under the COL_PWD_PLAIN alias, which readUser reads; without that extra select
     * item, readUser would fail on a missing column.
     */
    public User findByID(long id) throws DatabaseException {
        User user = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Connection con = null;

        try {
            con = database.getConnection();

            stmt = con.prepareStatement(String.format("SELECT *,DECODE(%s,'%s') %s FROM %s WHERE %s=?",
                    IUser.COL_PASSWORD, "CRYPT_KEY_PLACEHOLDER", IUser.COL_PWD_PLAIN, IUser.SQL_TABLE, IUser.COL_ID));
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if(rs.next()) {
                user = readUser(rs);
            }
            stmt.clearParameters();
        }
        catch (SQLException ex) {
            throw new DatabaseException("User SELECT failed", ex);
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
        return user;
    }

    /**
     * Works like findByID but looks up the nickname column. If several rows share a nickname, only
     * the first row returned is used. A null nickname matches no row, because equality with NULL
     * is never true in SQL.
     */
    public User findByNickname(String nickname) throws DatabaseException {
        User user = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Connection con = null;

        try {
            con = database.getConnection();

            stmt = con.prepareStatement(String.format("SELECT *,DECODE(%s,'%s') %s FROM %s WHERE %s=?",
                    IUser.COL_PASSWORD, "CRYPT_KEY_PLACEHOLDER", IUser.COL_PWD_PLAIN, IUser.SQL_TABLE, IUser.COL_NICKNAME));
            stmt.setString(1, nickname);
            // Logs the statement object at debug level; what appears depends on the driver's
            // toString.
            logger.debug(stmt);
            rs = stmt.executeQuery();
            if(rs.next()) {
                user = readUser(rs);
            }
            stmt.clearParameters();
        }
        catch (SQLException ex) {
            throw new DatabaseException("SELECT failed", ex);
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
        return user;
    }

    /**
     * Maps the current row. The password comes from the decoded alias column, so a User read here
     * holds plain text and can be passed back to update unchanged.
     */
    private User readUser(ResultSet rs) throws SQLException {
        User user = new User();

        user.setID(rs.getLong(IUser.COL_ID));
        user.setNickName(rs.getString(IUser.COL_NICKNAME));
        user.setLastName(rs.getString(IUser.COL_LASTNAME));
        user.setFirstName(rs.getString(IUser.COL_FIRSTNAME));
        user.setComment(rs.getString(IUser.COL_COMMENT));
        user.setEmail(rs.getString(IUser.COL_EMAIL));
        user.setImage(rs.getBytes(IUser.COL_IMAGE));
        user.setCreationTime(rs.getLong(IUser.COL_CREATION_TIME));
        user.setLastModified(rs.getLong(IUser.COL_LAST_MODIFIED));
        user.setLastLogon(rs.getLong(IUser.COL_LAST_LOGON));
        user.setPassword(rs.getString(IUser.COL_PWD_PLAIN));
        return user;
    }
}
