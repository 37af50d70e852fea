/*
 * Stores Project objects in the project table, taking table and column names from the IProject
 * constants, except getProjects and delete, which name c_project directly. Each method gets its
 * own connection from the shared Database and releases the result set, statement and connection in
 * a finally block. insert writes six columns and copies the generated key onto the Project, and
 * update writes the same six in the same order, keyed by ID. Reads go through readProject, and
 * readProjects expects the cursor to be on the first row already. SQL errors surface as
 * DatabaseException, and errors during cleanup are ignored.
 */
package coined.server.database;

import coined.server.exceptions.DatabaseException;
import coined.server.model.Project;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class ProjectMapper {
    private Database database = null;

    public ProjectMapper(Database database) {
        this.database = database;
    }

    /**
     * Adds project as a new row and sets its ID from the generated key, or to 0 when the driver
     * returns none. A null project fails at the assert when assertions are enabled; otherwise it
     * throws a NullPointerException that bypasses the SQLException handler.
     */
    public void insert(Project project) throws DatabaseException {
        int offset = 1;
        String sqlValues = "";
        long id = 0;
        PreparedStatement stmt = null;
        Connection con = null;
        ResultSet rs = null;

        try {
            con = database.getConnection();

            // The column order here (name, comment, image, creation time, last modified, active
            // object) fixes parameter indexes 1 to 6 below; the space after the first comma has no
            // effect.
            sqlValues = String.format("INSERT INTO %s SET %s=?, %s=?,%s=?,%s=?,%s=?,%s=?",
                    IProject.SQL_TABLE, IProject.COL_NAME, IProject.COL_COMMENT, IProject.COL_IMAGE,
                    IProject.COL_CREATION_TIME, IProject.COL_LAST_MODIFIED, IProject.COL_ACTIVE_OBJ);
            stmt = con.prepareStatement(sqlValues, Statement.RETURN_GENERATED_KEYS);

            assert(project != null);

            stmt.setString(offset, project.getName());
            offset++;

            stmt.setString(offset, project.getComment());
            offset++;

            // The image is stored as raw bytes, and readProject returns it the same way with
            // getBytes.
            stmt.setBytes(offset, project.getImage());
            offset++;

            // Both times are bound as plain longs with no conversion, so they come back unchanged
            // through readProject.
            stmt.setLong(offset, project.getCreationTime());
            offset++;

            stmt.setLong(offset, project.getLastModified());
            offset++;

            // The getter is named ActorObjID but fills the COL_ACTIVE_OBJ column, which
            // readProject reads back into setActorObjID.
            stmt.setLong(offset, project.getActorObjID());

            stmt.execute();

            rs = stmt.getGeneratedKeys();

            if (rs.next()) {
                id = rs.getLong(1);
            }
            
            stmt.clearParameters();
            project.setID(id);
        }
        catch (SQLException ex) {
            throw new DatabaseException("Project INSERT failed" + ex, ex);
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
     * Overwrites all six columns of the row whose ID equals project.getID(); an unknown ID updates
     * nothing and raises no error. The creation time is rewritten too, so the Project passed in
     * must still hold its original value or that value is lost.
     */
    public void update(Project project) throws DatabaseException {
        int offset = 1;
        String sqlValues = "";
        PreparedStatement stmt = null;
        Connection con = null;
        ResultSet rs = null;

        try {
            con = database.getConnection();

            sqlValues = String.format("UPDATE %s SET %s=?, %s=?,%s=?,%s=?,%s=?,%s=? WHERE %s=?",
                    IProject.SQL_TABLE, IProject.COL_NAME, IProject.COL_COMMENT, IProject.COL_IMAGE,
                    IProject.COL_CREATION_TIME, IProject.COL_LAST_MODIFIED, IProject.COL_ACTIVE_OBJ,
                    IProject.COL_ID);
            stmt = con.prepareStatement(sqlValues);

            assert(project != null);

            stmt.setString(offset, project.getName());
            offset++;

            stmt.setString(offset, project.getComment());
            offset++;

            stmt.setBytes(offset, project.getImage());
            offset++;

            stmt.setLong(offset, project.getCreationTime());
            offset++;

            stmt.setLong(offset, project.getLastModified());
            offset++;

            stmt.setLong(offset, project.getActorObjID());
            offset++;

            // The seventh index binds the WHERE clause key.
            stmt.setLong(offset, project.getID());

            stmt.execute();
            stmt.clearParameters();
        }
        catch (SQLException ex) {
            throw new DatabaseException("Project UPDATE failed", ex);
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
     * Returns the matching Project, or null when no row has this id.
     */
    public Project findByID(long id) throws DatabaseException {
        Project project = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Connection con = null;

        try {
            con = database.getConnection();

            stmt = con.prepareStatement(String.format("SELECT * FROM %s WHERE %s=?", IProject.SQL_TABLE, IProject.COL_ID));
            stmt.setLong(1, id);
            rs = stmt.executeQuery();
            if(rs.next()) {
                project = readProject(rs);
            }
            stmt.clearParameters();
        }
        catch (SQLException ex) {
            throw new DatabaseException("Project SELECT failed", ex);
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
        return project;
    }

    /**
     * Lists every project sorted by name. An empty table gives null rather than an empty list,
     * because readProjects runs only after a first successful next().
     */
    public List<Project> getProjects() throws DatabaseException {
        List<Project> projects = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Connection con = null;

        try {
            con = database.getConnection();

            String sqlStr = "SELECT * FROM c_project ORDER BY name";
            stmt = con.prepareStatement(sqlStr);
            rs = stmt.executeQuery();
            if(rs.next()) {
                projects = readProjects(rs);
            }
            stmt.clearParameters();
        }
        catch (SQLException ex) {
            throw new DatabaseException("SELECT failed " + ex, ex);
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
        return projects;
    }


    public void delete(long id) throws DatabaseException {
        Connection con = null;
        Statement stmt = null;

        try {
            con = database.getConnection();

            stmt = con.createStatement();
            // Removes the row with the given id; an id that matches nothing changes no rows and
            // raises no error.
            stmt.execute("DELETE FROM c_project WHERE id=" + id);
            // Closing here and again in finally does no harm, because JDBC makes close on an
            // already closed Statement a no-op.
            stmt.close();

        } catch (SQLException e) {
            throw new DatabaseException("Project DELETE failed", e);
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
     * Precondition: the cursor is already on the first row. That row is added first, then each
     * further next() adds one more until it returns false; two rows give a list of two.
     */
    private List<Project> readProjects(ResultSet rs) throws SQLException {
        List<Project> projects = new ArrayList<>();

        projects.add(readProject(rs));

        while(rs.next()) {
            projects.add(readProject(rs));
        }

        return projects;
    }


    /**
     * Maps the current row through the IProject column names. getBytes returns null for an SQL
     * NULL image, and numeric NULLs read as 0.
     */
    private Project readProject(ResultSet rs) throws SQLException {
        Project project = new Project();

        project.setID(rs.getLong(IProject.COL_ID));
        project.setName(rs.getString(IProject.COL_NAME));
        project.setComment(rs.getString(IProject.COL_COMMENT));
        project.setImage(rs.getBytes(IProject.COL_IMAGE));
        project.setCreationTime(rs.getLong(IProject.COL_CREATION_TIME));
        project.setLastModified(rs.getLong(IProject.COL_LAST_MODIFIED));
        project.setActorObjID(rs.getLong(IProject.COL_ACTIVE_OBJ));

        return project;
    }
}
