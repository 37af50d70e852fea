package coined.server.database;

import coined.server.exceptions.DatabaseException;
import coined.server.model.CMethodParam;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * MySQL persistence mapper for objects of the {@code CMethodParam} class.
 */
public class CMethodParamMapper {

  private Database database = null;

  private Logger logger = null;


  /**
   * Each call opens its own connection from database and closes it before returning, so the mapper
   * holds no connection between calls.
   */
  public CMethodParamMapper(Database database) {
    logger = Logger.getLogger(CMethodParamMapper.class);
    this.database = database;
  }


  /**
   * Store a {@code CMethodParam} into the database.<br><br>
   * <p>
   * This is a write operation that requires a synchronized-block.
   *
   * @param param The {@code CMethodParam} to be written.

   * @throws DatabaseException If writing to the DB failed.
   */
  public void insert(CMethodParam param) throws DatabaseException {

    int offset = 1;
    String sqlValues = "";
    long id = 0;
    PreparedStatement stmt = null;
    Connection con = null;
    ResultSet rs = null;
    try {
      con = database.getConnection();

      // Building INSERT string
      sqlValues = String.format("INSERT INTO %s SET %s=?,%s=?,%s=?,%s=?",
          "c_method_param", "name", "id_method",
          "type", "description");

      // Building PreparedStatement
      stmt = con.prepareStatement(sqlValues, PreparedStatement.RETURN_GENERATED_KEYS);

      // Set all attributes of the parameter into the PreparedStatement
      assert(param != null);
      // Bind order here is name, id_method, type, description. It differs from the CMethod column
      // order, so description is the fourth value, not the third.
      stmt.setString(offset, param.getName());
      offset++;
      stmt.setLong(offset, param.getParentMethod());
      offset++;
      stmt.setLong(offset, param.getType());
      offset++;
      stmt.setString(offset, param.getDescription());

      stmt.execute();

      rs = stmt.getGeneratedKeys();
      // Without a generated key the parameter is given ID 0.
      if (rs.next()) {
        id = rs.getLong(1);
      }
      stmt.clearParameters();
      param.setID(id);
    } catch (SQLException ex) {
      throw new DatabaseException("CMethodParam INSERT failed " + ex, ex);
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
 * Update a {@code CMethodParam} into the database.<br><br>
 * <p>
 * This is a write operation that requires a synchronized-block.
 *
 * @param param The {@code CMethodParam} to be rewritten.

 * @throws DatabaseException If writing to the DB failed.
 */
public void update(CMethodParam param) throws DatabaseException {

  int offset = 1;
  String sqlValues = "";
  PreparedStatement stmt = null;
  Connection con = null;
  ResultSet rs = null;
  try {
    con = database.getConnection();

    // Building UPDATE string
    sqlValues = String.format("UPDATE %s SET %s=?,%s=?,%s=?,%s=? WHERE %s=?",
        "c_method_param", "name", "id_method",
        "type", "description", "id");
    logger.debug(sqlValues);

    // Building PreparedStatement
    stmt = con.prepareStatement(sqlValues);

    // Set all attributes of the parameter into the PreparedStatement
    assert(param != null);
    stmt.setString(offset, param.getName());
    offset++;
    stmt.setLong(offset, param.getParentMethod());
    offset++;
    stmt.setLong(offset, param.getType());
    offset++;
    stmt.setString(offset, param.getDescription());
    offset++;
    // The fifth placeholder is the WHERE id, so getID() must already hold the stored ID. A param
    // whose ID matches no row is left unchanged without an error.
    stmt.setLong(offset, param.getID());

    stmt.execute();
    stmt.clearParameters();

  } catch (SQLException ex) {
    throw new DatabaseException("CMethodParam UPDATE failed " + ex, ex);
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
   * Delete a {@code CMethodParam} from the database.
   *
   * @param id ID of the {@code CMethodParam} to be deleted.
   *
   * @throws DatabaseException If deleting the {@code param} failed.
   */
  public void delete(long id) throws DatabaseException {

    Connection con = null;
    Statement stmt = null;

    try {
      con = database.getConnection();
      stmt = con.createStatement();

      // Deletes this single row only. id is a long, so the concatenated text is always a plain
      // number.
      stmt.execute("DELETE FROM c_method_param WHERE id=" + id);
      stmt.close();

    } catch (SQLException e) {
      throw new DatabaseException("CMethodParam DELETE failed", e);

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
   * Read a {@code CMethodParam} out of the database.
   *
   * @param id ID of the {@code CMethodParam} to be fetched.
   *
   * @throws DatabaseException If fetching the {@code param} failed.
   *
   * @see #getParamsByMethodID(long) getParamsByMethodID()
   * @see #delete(long) delete()
   */
  public CMethodParam findByID(long id) throws DatabaseException {

    CMethodParam param = null;
    ResultSet rs = null;
    PreparedStatement stmt = null;
    Connection con = null;

    try {
      con = database.getConnection();
      stmt = con.prepareStatement(String.format("SELECT * FROM %s WHERE %s=?", "c_method_param", "id"));
      stmt.setLong(1, id);

      rs = stmt.executeQuery();
      // Returns null when no row has this id.
      if (rs.next()) {
        param = readCMethodParam(rs);
      }
      stmt.clearParameters();

    } catch (SQLException ex) {
      throw new DatabaseException("CMethodParam SELECT failed", ex);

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
    return param;
  }


  /**
   * Read a list of {@code CMethodParam}s that share a common method
 out of the database.
   *
   * @param msgID ID of the method for which the {@code param}s
   * should be fetched.
   *
   * @throws DatabaseException If fetching failed.
   *
   * @see #findByID(long) findByID()
   * @see #delete(long) delete()
   */
  public List<CMethodParam> getParamsByMethodID(long msgID) throws DatabaseException {

    List<CMethodParam> params = null;
    ResultSet rs = null;
    PreparedStatement stmt = null;
    Connection con = null;

    try {
      con = database.getConnection();
      // msgID is matched against id_method. Results are ordered by name, and a method with no
      // parameters gives null rather than an empty list.
      stmt = con.prepareStatement("SELECT * FROM c_method_param" + 
          " WHERE id_method=?" +
          " ORDER BY name");
      stmt.setLong(1, msgID);

      rs = stmt.executeQuery();
      if (rs.next()) {
        params = readCMethodParams(rs);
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
    return params;
  }



  // ---------------------------------------------------------------------
  // utility methods for transforming ResultSets to objects
  // ---------------------------------------------------------------------

  /**
   * Utility method for reading in multiple {@code CMethodParam} objects from a 
   * {@code ResultSet}.
   *
   * @param rs {@code java.sql.ResultSet} with objects.
   *
   * @return A {@code List} with all {@code CMethodParam}s.
   */
  private List<CMethodParam> readCMethodParams(ResultSet rs) throws SQLException {

    // The caller must already have advanced rs to the first row. Reading starts there, before
    // next() is called.
    List<CMethodParam> params = new ArrayList<CMethodParam>();

    // first result entry
    params.add(readCMethodParam(rs));

    // while more results add one by one
    while (rs.next()) {
      params.add(readCMethodParam(rs));
    }

    return params;
  }

  /**
   * Utility method for reading in a single {@code CMethodParam} objects
   * from a {@code ResultSet}.
   *
   * @param rs {@code java.sql.ResultSet} with {@code CMethodParam} objects.
   *
   * @return The {@code param}.
   */
  private CMethodParam readCMethodParam(ResultSet rs) throws SQLException {

    CMethodParam param = new CMethodParam();

    // read attributes
    param.setID(rs.getLong("id"));
    // Columns are read by plain name because the queries here read c_method_param only.
    param.setName(rs.getString("name"));
    param.setDescription(rs.getString("description"));
    param.setParentMethod(rs.getLong("id_method"));
    param.setType(rs.getLong("type"));
    
    return param;
  }


}
