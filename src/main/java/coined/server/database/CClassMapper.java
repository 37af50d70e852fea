/*
 * Maps CClass objects to rows of the ICClass.SQL_TABLE table through JDBC, with insert, update,
 * delete and lookups by id, by a list of ids and by project. Each public method gets its own
 * connection from the Database, runs one statement, and closes the result set, statement and
 * connection in a finally block, where close errors are ignored. Any SQLException from the work
 * itself is rethrown as a DatabaseException. Reads go through readCClasses and readCClass, which
 * expect the result set to already sit on its first row. A user id of zero is written as SQL NULL,
 * and a NULL user column reads back as zero.
 */
package coined.server.database;

import coined.server.exceptions.DatabaseException;
import coined.server.model.CClass;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CClassMapper {

    /**
     * Source of connections; every public method takes a new connection from it and closes it
     * before returning.
     */
    private Database database = null;
    private Logger logger = Logger.getLogger(CClassMapper.class);

    public CClassMapper(Database database) {
        this.database = database;
    }

    /**
     * Inserts a cClass in the database
     *
     * @param cClass the cClass that should be inserted
     */
    public void insert(CClass cClass) throws DatabaseException {
        int offset = 1;
        String sqlValues = "";
        long id = 0;
        PreparedStatement stmt = null;
        Connection con = null;
        ResultSet rs = null;

        // An id of zero or below asks the database to assign the key; a positive id is written to
        // the row as given.
        boolean generateID = cClass.getID() <= 0;

        try {
            con = database.getConnection();

            // Parameters are bound in column order: name is 1, description 2, project 3, user 4,
            // and an explicit id 5.
            sqlValues = String.format("INSERT INTO %s SET %s=?, %s=?," +
                            "%s=?, %s=?",
                    ICClass.SQL_TABLE,
                    ICClass.COL_NAME,
                    ICClass.COL_DESCRIPTION,
                    ICClass.COL_ID_PROJECT,
                    ICClass.COL_ID_USER
            );

            if (!generateID) {
                // Appended after the user column so the explicit id takes parameter index 5.
                sqlValues += ",id=?";
            }

            stmt = con.prepareStatement(sqlValues, Statement.RETURN_GENERATED_KEYS);
            logger.debug(sqlValues);

            assert cClass != null;
            stmt.setString(offset++, cClass.getName());
            stmt.setString(offset++, cClass.getDescription());
            // offset is left at 3 here on purpose, so the pre-increments below move it to 4 for
            // the user and then to 5 for the id.
            stmt.setLong(offset, cClass.getProjectID());

            // A zero user id is stored as a NULL BIGINT, so the row has no user at all rather than
            // user 0.
            if(cClass.getUserID() == 0) {
                stmt.setNull(++offset, Types.BIGINT);
            } else {
                stmt.setLong(++offset, cClass.getUserID());
            }

            if (!generateID) {
                stmt.setLong(++offset, cClass.getID());
            }

            stmt.execute();

            // Only when the key was generated is it read back into the object; if no key row comes
            // back, id stays 0 and the object gets ID 0.
            if (generateID) {
                rs = stmt.getGeneratedKeys();
                if (rs.next()) {
                    id = rs.getLong(1);
                }
                cClass.setID(id);
            }

            stmt.clearParameters();

        } catch (SQLException ex) {
            throw new DatabaseException("CClass INSERT failed", ex);

        } finally {
            // Closes in reverse order of opening; a failing close is caught and dropped, so
            // callers see only the method's own result or DatabaseException.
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
            } catch (SQLException e) {
            }
        }
    }


    /**
     * Updates a cClass in the database
     *
     * @param cClass the cClass that should be updated
     */
    public void update(CClass cClass) throws DatabaseException {
        int offset = 1;
        String sqlValues = "";
        PreparedStatement stmt = null;
        Connection con = null;
        ResultSet rs = null;

        try {
            con = database.getConnection();

            // Same binding order as insert, with the id always last at index 5 in the WHERE
            // clause; an id with no matching row changes nothing and raises no error.
            sqlValues = String.format("UPDATE %s SET %s=?, %s=?," +
                            "%s=?, %s=? WHERE %s=?",
                    ICClass.SQL_TABLE,
                    ICClass.COL_NAME,
                    ICClass.COL_DESCRIPTION,
                    ICClass.COL_ID_PROJECT,
                    ICClass.COL_ID_USER,
                    ICClass.COL_ID
            );

            stmt = con.prepareStatement(sqlValues);

            assert cClass != null;
            stmt.setString(offset++, cClass.getName());
            stmt.setString(offset++, cClass.getDescription());
            stmt.setLong(offset, cClass.getProjectID());

            // Same zero-to-NULL rule as insert, so an update can clear the user of an existing
            // row.
            if(cClass.getUserID() == 0) {
                stmt.setNull(++offset, Types.BIGINT);
            } else {
                stmt.setLong(++offset, cClass.getUserID());
            }

            stmt.setLong(++offset, cClass.getID());
            stmt.execute();
            stmt.clearParameters();

        } catch (SQLException ex) {
            throw new DatabaseException("CClass UPDATE failed", ex);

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
            } catch (SQLException e) {
            }
        }
    }


    /**
     * Removes the row with the given id, which is concatenated into the SQL text as a number; an
     * id with no row leaves the table unchanged without error.
     */
    public void delete(long id) throws DatabaseException {
        Connection con = null;
        Statement stmt = null;

        try {
            con = database.getConnection();
            stmt = con.createStatement();
            stmt.execute("DELETE FROM " + ICClass.SQL_TABLE +
                    " WHERE " + ICClass.COL_ID + "=" + id);
            stmt.close();

        } catch (SQLException e) {
            throw new DatabaseException("CClass DELETE failed", e);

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
            } catch (SQLException e) {
            }
        }
    }


    /**
     * Finds a cClass by it's ID
     *
     * @param id long parameter that represent the id for the cClass to search
     * @return cClass cClass that match the ID parameter
     */
    public CClass findByID(long id) throws DatabaseException {
        // Stays null when no row matches, and null is what the caller receives in that case.
        CClass cClass = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Connection con = null;

        try {
            con = database.getConnection();
            stmt = con.prepareStatement(String.format(
                    "SELECT * FROM %s WHERE %s=?",
                    ICClass.SQL_TABLE,
                    ICClass.COL_ID));

            stmt.setLong(1, id);
            rs = stmt.executeQuery();

            // Only the first matching row is read; the id column is expected to be unique.
            if (rs.next()) {
                cClass = readCClass(rs);
            }
            stmt.clearParameters();

        } catch (SQLException ex) {
            throw new DatabaseException("CClass SELECT failed", ex);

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
            } catch (SQLException e) {
            }
        }
        return cClass;
    }


    /**
     * Gets the cClasss that matches the array of ids provided
     *
     * @param cClassIDs the ids of the cClasses to search
     * @return List of cClasss that where found or null if no cClass where found
     * @throws DatabaseException in case that there are problems executing the query
     */
    public List<CClass> findByIDs(long[] cClassIDs) throws DatabaseException {
        List<CClass> cClasses = null;
        ResultSet rs = null;
        Statement stmt = null;
        Connection con = null;
        String sql;

        try {
            // A null or empty array returns null without opening a connection.
            if (cClassIDs == null || cClassIDs.length == 0) {
                return cClasses;
            }

            // Builds a comma-separated id list, e.g. {3, 7, 9} gives "3,7,9" and the query "...
            // WHERE id in (3,7,9)". Ids with no row are silently left out, a repeated id still
            // yields its row once, and rows come back in database order, not array order.
            String whereClause = cClassIDs[0] + "";
            for (int i = 1; i < cClassIDs.length; i++) {
                whereClause += "," + cClassIDs[i];
            }

            sql = String.format(
                    "SELECT * FROM %s WHERE %s in (%s)",
                    ICClass.SQL_TABLE,
                    ICClass.COL_ID,
                    whereClause
            );

            con = database.getConnection();
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            // Advances to the first row, which readCClasses requires; with no rows the result
            // stays null rather than an empty list.
            if (rs.next()) {
                cClasses = readCClasses(rs);
            }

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
            } catch (SQLException e) {
            }
        }
        return cClasses;
    }

    /**
     * Gets the cClasses that belongs to a project
     *
     * @param projectID the id of the project to search
     * @return List of cClasss that where found or null if no cClass where found
     * @throws DatabaseException in case that there are problems executing the query
     */
    public List<CClass> getCClasssByProject(long projectID) throws DatabaseException {

        List<CClass> cClasses = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Connection con = null;

        try {
            con = database.getConnection();
            // Rows come back sorted by name, so callers get the project's classes in alphabetical
            // order.
            stmt = con.prepareStatement("SELECT * FROM " + ICClass.SQL_TABLE +
                    " WHERE " +
                    ICClass.COL_ID_PROJECT + "=? " + "ORDER BY " + ICClass.COL_NAME);

            stmt.setLong(1, projectID);

            rs = stmt.executeQuery();

            // As in findByIDs, a project with no classes yields null instead of an empty list.
            if (rs.next()) {
                cClasses = readCClasses(rs);
            }
            stmt.clearParameters();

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
            } catch (SQLException e) {
            }
        }
        return cClasses;
    }

    /**
     * Read the list of cClasses at the current position in the result set
     *
     * @param rs a filled result set
     * @return a list of cClasses
     * @throws SQLException if there are problems executing the query
     */
    private List<CClass> readCClasses(ResultSet rs) throws SQLException {

        // The caller must have moved the cursor onto a row already, so that row is added before
        // the loop and each further next() adds one more; e.g. three rows mean one add here and
        // two in the loop.
        List<CClass> cClasses = new ArrayList<>();

        cClasses.add(readCClass(rs));

        while (rs.next()) {
            cClasses.add(readCClass(rs));
        }

        return cClasses;
    }


    /**
     * Reads the cClass at the current position in the result set
     *
     * @param rs a filled ResultSet
     * @return the cClass within the table record
     * @throws SQLException in case that there are problems executing the query
     */
    private CClass readCClass(ResultSet rs) throws SQLException {
        // Columns are read by name, so column order in the table doesn't matter. A NULL user
        // column gives 0 because getLong returns 0 for SQL NULL, which matches the zero-as-NULL
        // rule used when writing. A NULL project also reads as 0, while NULL name or description
        // stay null.
        CClass cClass = new CClass();

        cClass.setID(rs.getLong(ICClass.COL_ID));
        cClass.setName(rs.getString(ICClass.COL_NAME));
        cClass.setDescription(rs.getString(ICClass.COL_DESCRIPTION));
        cClass.setProjectID(rs.getLong(ICClass.COL_ID_PROJECT));
        cClass.setUserID(rs.getLong(ICClass.COL_ID_USER));

        return cClass;
    }
}
