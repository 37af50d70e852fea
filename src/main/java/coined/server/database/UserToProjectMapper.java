package coined.server.database;

import coined.server.exceptions.DatabaseException;
import coined.server.model.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps the membership of users in projects, rows of c_user_project. Each call uses and closes its
 * own connection.
 */
public class UserToProjectMapper {

    private Database database = null;

    public UserToProjectMapper(Database database) {
        this.database = database;
    }

    /**
     * Relates the user to the project.
     *
     * @return true if the relation was created, false if it already stood
     */
    public boolean insertUserProjectEntry(long userID, long projectID) throws DatabaseException {
        PreparedStatement stmt = null;
        Connection con = null;

        try {
            con = database.getConnection();

            // The pair is the primary key, so an existing relation is ignored and counts 0 rows.
            stmt = con.prepareStatement(String.format("INSERT IGNORE INTO %s SET %s=?, %s=?",
                    IUserToProject.SQL_TABLE, IUserToProject.COL_USER_ID, IUserToProject.COL_PROJECT_ID));
            stmt.setLong(1, userID);
            stmt.setLong(2, projectID);
            return stmt.executeUpdate() > 0;
        }
        catch (SQLException ex) {
            throw new DatabaseException("UserToProject INSERT failed", ex);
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
            } catch (SQLException e) {}
        }
    }

    /**
     * @return the users related to the project, or null if it has none
     */
    public List<User> getProjectMembers(long projectID) throws DatabaseException {
        List<Long> userIDs = new ArrayList<Long>();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Connection con = null;

        try {
            con = database.getConnection();

            stmt = con.prepareStatement(String.format("SELECT %s FROM %s WHERE %s=?",
                    IUserToProject.COL_USER_ID, IUserToProject.SQL_TABLE, IUserToProject.COL_PROJECT_ID));
            stmt.setLong(1, projectID);
            rs = stmt.executeQuery();
            while(rs.next()) {
                userIDs.add(rs.getLong(1));
            }
        }
        catch (SQLException ex) {
            throw new DatabaseException("UserToProject SELECT failed", ex);
        }
        finally {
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

        if (userIDs.isEmpty()) {
            return null;
        }
        // The users are read through UserMapper, which decodes their passwords.
        UserMapper userMapper = new UserMapper(database);
        List<User> users = new ArrayList<User>();
        for (long userID : userIDs) {
            User user = userMapper.findByID(userID);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }
}
