package coined.server.database;

import coined.server.exceptions.DatabaseException;
import coined.server.model.CMethod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * MySQL persistence mapper for objects of the {@code CMethod} class.
 */
public class CMethodMapper {
  private Database database = null;

  private Logger logger = null;

  
  /**
   * Each call opens its own connection from database and closes it before returning, so the mapper
   * holds no connection between calls.
   */
  public CMethodMapper(Database database) {
    this.logger = Logger.getLogger(CMethodMapper.class);
    this.database = database;
  }

  
  /**
   * Store a {@code CMethod} into the database.<br><br>
   *
   * This is a write operation and requires a synchronized-block.
   *
   * @param cmethod Method to be stored.
   *
   * @throws DatabaseException If storing the {@code cmethod} failed.
   *
   * @see #findByID(long) findByID()
   * @see #getMethodsByClass(long) getMethodsByClass()
   * @see #delete(long) delete()
   * @see #update(CMethod) update()
   */
  public void insert(CMethod cmethod) throws DatabaseException {

    int offset = 1;
    String sqlValues = "";
    long id = 0;
    PreparedStatement stmt = null;
    Connection con = null;
    ResultSet rs = null;
    try {
      con = database.getConnection();
      
      // Building INSERT string
      sqlValues = String.format(
          "INSERT INTO %s SET %s=?, %s=?,%s=?,%s=?",
          IMethod.SQL_TABLE, IMethod.COL_NAME, IMethod.COL_RET_TYPE,
          IMethod.COL_DESCRIPTION, IMethod.COL_ID_CLASS);

      // Building PreparedStatement
      stmt = con.prepareStatement(sqlValues, PreparedStatement.RETURN_GENERATED_KEYS);

      // Bind order follows the column list of the INSERT: name, return_type, description,
      // id_class. The return type is stored as a number, not as text.
      assert(cmethod != null);
      // Set all attributes of the method into the PreparedStatement
      stmt.setString(offset, cmethod.getName());
      offset++;
      stmt.setLong(offset, cmethod.getRetType());
      offset++;
      stmt.setString(offset, cmethod.getDescription());
      offset++;
      stmt.setLong(offset, cmethod.getParentClass());
      
      stmt.execute();

      // Get the new ID for the Method
      rs = stmt.getGeneratedKeys();
      // Without a generated key the method is given ID 0.
      if (rs.next()) {
        id = rs.getLong(1);
      }
      stmt.clearParameters();
      cmethod.setID(id);
    } catch (SQLException ex) {
      throw new DatabaseException("CMethod INSERT failed", ex);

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
   * Update a method in the database.<br><br>
   *
   * This is a write operation and requires a synchronized-block.
   *
   * @param cmethod Method to be updated.
   *
   * @throws DatabaseException If updating the {@code cmethod} failed.
   *
   * @see #findByID(long) findByID()
   * @see #getMethodsByClass(long) getMethodsByClass()
   * @see #delete(long) delete()
   * @see #insert(CMethod) insert()
   */
  public void update(CMethod cmethod) throws DatabaseException {
  
    int offset = 1;
    String sqlValues = "";
    PreparedStatement stmt = null;
    Connection con = null;
    ResultSet rs = null;
    try {
      con = database.getConnection();
      
      // Building UPDATE string
      sqlValues = String.format(
          "UPDATE %s SET %s=?, %s=?,%s=?,%s=? " +
          "WHERE %s=?",
          IMethod.SQL_TABLE, IMethod.COL_NAME, IMethod.COL_RET_TYPE,
          IMethod.COL_DESCRIPTION, IMethod.COL_ID_CLASS, IMethod.COL_ID);

      // Building PreparedStatement
      stmt = con.prepareStatement(sqlValues);

      assert(cmethod != null);
      // Set all attributes of the method into the PreparedStatement
      stmt.setString(offset, cmethod.getName());
      offset++;
      stmt.setLong(offset, cmethod.getRetType());
      offset++;
      stmt.setString(offset, cmethod.getDescription());
      offset++;
      stmt.setLong(offset, cmethod.getParentClass());
      offset++;
      // The fifth placeholder is the WHERE id, so getID() must already hold the stored ID. An ID
      // that matches no row changes nothing and raises no error.
      stmt.setLong(offset, cmethod.getID());
      
      stmt.execute();
      stmt.clearParameters();

    } catch (SQLException ex) {
      throw new DatabaseException("CMethod UPDATE failed", ex);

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
   * Delete a {@code CMethod} from the database.
   *
   * @param id ID of the {@code CMethod} to be deleted.
   *
   * @throws DatabaseException If deleting the {@code cmethod} failed.
   */
  public void delete(long id) throws DatabaseException {

    Connection con = null;
    Statement stmt = null;

    try {
      con = database.getConnection();
      stmt = con.createStatement();

      // id is a long, so the concatenated text is always a plain number.
      stmt.execute("DELETE FROM " + IMethod.SQL_TABLE + " WHERE " + IMethod.COL_ID + "=" + id);
      stmt.close();

    } catch (SQLException e) {
      throw new DatabaseException("CMethod DELETE failed", e);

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
        // unimportant
      }
    }
  }

  
  /**
   * Read a {@code CMethod} out of the database.
   *
   * @param id ID of the {@code CMethod} to be fetched.
   *
   * @throws DatabaseException If fetching the {@code cmethod} failed.
   *
   * @see #getMethodsByClass(long) getMethodsByClass()
   * @see #delete(long) delete()
   */
  public CMethod findByID(long id) throws DatabaseException {

    CMethod cmethod = null;
    ResultSet rs = null;
    PreparedStatement stmt = null;
    Connection con = null;

    try {
      con = database.getConnection();
      stmt = con.prepareStatement(String.format(
          "SELECT * FROM %s WHERE %s=?", IMethod.SQL_TABLE, IMethod.COL_ID));
      stmt.setLong(1, id);

      rs = stmt.executeQuery();
      // Returns null when no row has this id.
      if (rs.next()) {
        cmethod = readCMethod(rs);
      }
      stmt.clearParameters();

    } catch (SQLException ex) {
      throw new DatabaseException("CMethod SELECT failed", ex);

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
    return cmethod;
  }


 /**
   * Read a list of {@code CMethod}s out of the database for one class
   *
   * @param parentClassID ID of {@code CClass} for which the {@code CMethods} should be fetched
   * @throws DatabaseException If fetching failed
   * @see #findByID(long) findByID()
   * @see #delete(long) delete()
   */
  public List<CMethod> getMethodsByClass(long parentClassID) throws DatabaseException {

    List<CMethod> cmethods = null;
    ResultSet rs = null;
    PreparedStatement stmt = null;
    Connection con = null;

    try {
      con = database.getConnection();

      // Methods of the class come back ordered by name. A class without methods gives null, not an
      // empty list, so callers must check for null.
      String sqlStr = "SELECT * FROM " + IMethod.SQL_TABLE + 
          " WHERE " + IMethod.COL_ID_CLASS + "=?" +
          " ORDER BY " + IMethod.COL_NAME; 

      logger.debug(sqlStr + " " + parentClassID);
      
      stmt = con.prepareStatement(sqlStr);

      logger.info(sqlStr + " " + parentClassID);
      stmt.setLong(1, parentClassID);
      rs = stmt.executeQuery();

      if (rs.next()) {
        cmethods = readCMethods(rs);
      }
      stmt.clearParameters();

    } catch (SQLException ex) {
      throw new DatabaseException("SELECT failed " + ex, ex);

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
    return cmethods;
  }
  

  
  // ---------------------------------------------------------------------
  // utility methods for transforming ResultSets to objects
  // ---------------------------------------------------------------------

  /**
   * Utility method for reading in multiple {@code CMethod} objects
   * from a {@code ResultSet}.
   *
   * @param rs {@code java.sql.ResultSet} with objects.
   * @return List of {@code CMethod} objects
   */
  private List<CMethod> readCMethods(ResultSet rs) throws SQLException {

    // The caller must already have advanced rs to the first row. It is read before next() is
    // called.
    List<CMethod> cmethods = new ArrayList<CMethod>();

    // first result entry
    cmethods.add(readCMethod(rs));

    // while more results add one by one
    while (rs.next()) {
      cmethods.add(readCMethod(rs));
    }

    return cmethods;
  }

  /**
   * Utility method for reading in a single {@code CMethod} objects
   * from a {@code ResultSet}.
   *
   * @param rs {@code java.sql.ResultSet} with {@code CMethod} objects.
   * @return {@code CMethod} object
   */
  private CMethod readCMethod(ResultSet rs) throws SQLException {

    CMethod cmethod = new CMethod();

    // read attributes of CMethod
    cmethod.setID(rs.getLong(IMethod.COL_ID));
    // Column names are unqualified because these queries read c_method only.
    cmethod.setName(rs.getString(IMethod.COL_NAME));
    cmethod.setRetType(rs.getLong(IMethod.COL_RET_TYPE));
    cmethod.setDescription(rs.getString(IMethod.COL_DESCRIPTION));
    cmethod.setParentClass(rs.getLong(IMethod.COL_ID_CLASS));
    
    return cmethod;
  }

}
