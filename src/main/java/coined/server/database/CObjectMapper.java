package coined.server.database;

import coined.server.exceptions.DatabaseException;
import coined.server.model.CObject;
import coined.server.model.Position;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Maps CObject rows of c_object to and from the model. Each method opens its own connection and
 * closes it in finally; insert also lends that connection to the position mapper first.
 */
public class CObjectMapper {
	private Database database = null;
	private Logger logger = null;


	public CObjectMapper(Database database) {
		this.logger = Logger.getLogger(CObjectMapper.class);
		this.database = database;
	}

	/**
	 * Insert all Attributes of an CObject into
	 * the DB.
	 *
	 * If the CObject id is 0 or negative
	 * a unique id will be generated.
	 * If an id is given it is used.
	 *
	 * @param cObject
	 * @throws DatabaseException
	 */
	public void insert(CObject cObject) throws DatabaseException {

		int offset = 1;
		String sqlValues = "";
		long id = 0;
		PreparedStatement stmt = null;
		Connection con = null;
		ResultSet rs = null;

		// A non-positive id lets the database assign the key; a positive id is written into an
		// extra id column as given.
		boolean generateID = (cObject.getID() <= 0);

		try {

			con = this.database.getConnection();

			// INSERT ... SET is MySQL syntax; the placeholder order must match the setter calls
			// below.
			sqlValues = String.format("INSERT INTO %s SET %s=?, %s=?,%s=?",
					ICoidObject.SQL_TABLE,
					ICoidObject.COL_NAME,
					ICoidObject.COL_DESCRIPTION,
					ICoidObject.COL_ID_CLASS );

			// The id placeholder is appended last, so it binds at position 4, after name,
			// description and id_class.
			if(! generateID)
				sqlValues += ",id=?";

			stmt = con.prepareStatement(sqlValues, PreparedStatement.RETURN_GENERATED_KEYS);

			assert cObject != null;
			stmt.setString(offset, cObject.getName()); 			offset++;
			stmt.setString(offset, cObject.getDescription());  	offset++;
			stmt.setLong(offset, cObject.getClassID());


			if(! generateID){
				offset++;
				stmt.setLong(offset, cObject.getID()); 			// fix id.
			}
			stmt.execute();

			// If no key comes back, id stays 0 and the object is set to 0, which also skips the
			// position insert below.
			if(generateID){
				rs = stmt.getGeneratedKeys();
				if (rs.next()) {
					id = rs.getLong(1);
				}
				cObject.setID(id);
			}
			stmt.clearParameters();

			// The position row needs the object id, so it must come after the key is read. It also
			// runs on this same connection before finally closes it; a mapper built without a
			// Database uses only the connection passed in.
			if(cObject.getID() > 0){
				// Every stored object also gets
				// an empty position.
				CPositionMapper posMapper =  new CPositionMapper();
				posMapper.insertPositions(new Position[]{new Position(cObject.getID(), 0, 0)}, con);
			}

		} catch (SQLException ex) {
			throw new DatabaseException("CObject INSERT failed", ex);

		} finally {
			// Errors while closing are swallowed, so they never replace the DatabaseException
			// thrown from the try block.
			try {
				if (rs != null) { rs.close(); rs = null; }
				if (stmt != null) { stmt.close(); stmt = null; }
				if (con != null) { con.close(); con = null; }

			} catch (SQLException e ){ /* nop */ }
		}
	}

	/**
	 * Update all Attributes of an CObject into
	 * the DB.
	 *
	 * The CObject parameter is used to find the row to Update.
	 * The ID must therefor be set in the CObject itself.
	 *
	 * @param cObject
	 * @throws DatabaseException
	 */
	public void update(CObject cObject) throws DatabaseException {

		int offset = 1;
		String sqlValues = "";
		PreparedStatement stmt = null;
		Connection con = null;
		ResultSet rs = null;

		try {

			con = this.database.getConnection();

			// Parameter order is name, description, id_class, then id for the WHERE. An id that
			// matches no row updates nothing and raises no error.
			sqlValues = String.format("UPDATE %s SET %s=?, %s=?,%s=? WHERE %s=?",
					ICoidObject.SQL_TABLE,
					ICoidObject.COL_NAME,
					ICoidObject.COL_DESCRIPTION,
					ICoidObject.COL_ID_CLASS,
					ICoidObject.COL_ID);

			stmt = con.prepareStatement(sqlValues);

			assert cObject != null;
			stmt.setString(offset, cObject.getName()); 			offset++;
			stmt.setString(offset, cObject.getDescription());  	offset++;
			stmt.setLong(offset, cObject.getClassID());			offset++;

			// To find the right row.
			stmt.setLong(offset, cObject.getID()); 			// fix id.

			stmt.execute();
			stmt.clearParameters();

		} catch (SQLException ex) {
			throw new DatabaseException("CObject UPDATE failed", ex);

		} finally {
			try {
				if (rs != null) { rs.close(); rs = null; }
				if (stmt != null) { stmt.close(); stmt = null; }
				if (con != null) { con.close(); con = null; }

			} catch (SQLException e ){ /* nop */ }
		}
	}

	/**
	 * This issues a statement only on c_object; removing the position row is left to
	 * CPositionMapper.delete.
	 */
	public void delete(long id) throws DatabaseException {

		Connection con = null;  //null inidates uninitialized
		Statement  stmt = null;

		try {

			con = this.database.getConnection();
			stmt = con.createStatement();

			stmt.execute("DELETE FROM c_object WHERE id="+id);
			stmt.close();

		} catch (SQLException e){
			throw new DatabaseException("Object DELETE failed", e);

		} finally {
			try {
				if (stmt != null) { stmt.close(); stmt = null; }
				if (con != null) { con.close();con = null; }

			} catch (SQLException e) { /* nop */}
		}
	}

	/**
	 * Read a CObject by its ID
	 *
	 * Returns a CObject if found in the DB.
	 * Returns null if not found.
	 *
	 * @param id the unique id of an object
	 * @return the read CObject, or null
	 * @throws DatabaseException
	 */
	public CObject findByID(long id) throws DatabaseException {

		CObject cObject = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = null;

		try {
			con = this.database.getConnection();

			// Returns null, not an exception, when no row has this id.
			stmt = con.prepareStatement(String.format("SELECT * FROM %s WHERE %s=?", ICoidObject.SQL_TABLE, ICoidObject.COL_ID));
			stmt.setLong(1, id);
			rs = stmt.executeQuery();

			if (rs.next()) {
				cObject = readCObject(rs);
			}
			stmt.clearParameters();

		} catch (SQLException ex) {
			throw new DatabaseException("CObject SELECT failed", ex);

		} finally {
			try {
				if (rs != null) { rs.close(); rs = null; }
				if (stmt != null) { stmt.close(); stmt = null; }
				if (con != null) { con.close(); con = null; }

			} catch (SQLException e ){ /* nop */ }
		}

		return cObject;
	}

	/**
	 * Read a list of CObjects by its userID
	 *
	 * Returns a List<CObject> if found in the DB.
	 * Returns null if not found.
	 *
	 * @param userID the unique id of a user
	 * @return the read List<CObject>, or null
	 * @throws DatabaseException
	 */
	public List<CObject> findByUserID(long userID) throws DatabaseException {

		List<CObject> cObjects = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = null;
		String sqlStr = null;

		try {
			con = this.database.getConnection();

			sqlStr =
			 "SELECT * FROM c_object,c_class WHERE c_object.id_class=c_class.id "
			 + " AND c_class.id_user=?";
			this.logger.debug(sqlStr);

			stmt = con.prepareStatement(sqlStr);

			stmt.setLong(1, userID);
			rs = stmt.executeQuery();

			// The first next() both tests for rows and moves the cursor onto the first row for
			// readCObjects. With no rows the method returns null, not an empty list.
			if (rs.next()) {
				cObjects = readCObjects(rs);
			}
			stmt.clearParameters();

		} catch (SQLException ex) {
			throw new DatabaseException("CObject SELECT failed", ex);

		} finally {
			try {
				if (rs != null) { rs.close(); rs = null; }
				if (stmt != null) { stmt.close(); stmt = null; }
				if (con != null) { con.close(); con = null; }

			} catch (SQLException e ){ /* nop */ }
		}

		return cObjects;
	}

	/**
	 * Read a list of CObjects by its (class) roleID
	 *
	 * Returns a List<CObject> if found in the DB.
	 * Returns null if not found.
	 *
	 * @param roleID the unique id of a role
	 * @return the read List<CObject>, or null
	 * @throws DatabaseException
	 */
	public List<CObject> findByRoleID(long roleID) throws DatabaseException {

		List<CObject> cObjects = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = null;
		String sqlStr = null;

		try {
			con = this.database.getConnection();

			sqlStr =
			 "SELECT * FROM c_object,c_class WHERE c_object.id_class=c_class.id "
			 + " AND c_class.id=?";
			this.logger.debug(sqlStr);

			stmt = con.prepareStatement(sqlStr);

			stmt.setLong(1, roleID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				cObjects = readCObjects(rs);
			}
			stmt.clearParameters();

		} catch (SQLException ex) {
			throw new DatabaseException("CObject SELECT failed", ex);

		} finally {
			try {
				if (rs != null) { rs.close(); rs = null; }
				if (stmt != null) { stmt.close(); stmt = null; }
				if (con != null) { con.close(); con = null; }

			} catch (SQLException e ){ /* nop */ }
		}

		return cObjects;
	}

	/**
	 * Reads a List<CObject> from the DB.
	 * The array of IDs must not be empty and
	 * should contain at least one value
	 * which is not 0 or negative.
	 *
	 * If an value (element) is 0 or negative no
	 * entry will be found, because all IDs are
	 * positive.
	 *
	 * @param cObjectIDs
	 * @return the read List<CObject>, or null
	 * @throws DatabaseException
	 */
	public List<CObject> findByIDs(long[] cObjectIDs) throws DatabaseException {

		List<CObject> cObjects = null;
		ResultSet rs = null;
		Statement stmt = null;
		Connection con = null;

		try {
			if(cObjectIDs == null)
				return cObjects;

			// An empty array fails here with ArrayIndexOutOfBoundsException, which is not wrapped
			// in DatabaseException. A null array returns null before any connection is opened.
			// Example: {3, 7, 9} gives "3,7,9", so the query ends in "id in (3,7,9)".
			String whereClause =  ""+cObjectIDs[0];
			for (int i = 1; i < cObjectIDs.length; i++){
				whereClause += ","+cObjectIDs[i];
			}

			String sql = String.format("SELECT * FROM %s WHERE %s in (%s)", ICoidObject.SQL_TABLE, ICoidObject.COL_ID, whereClause);
			con = this.database.getConnection();
			stmt = con.createStatement();

			rs = stmt.executeQuery(sql);

			//read cObjects
			if (rs.next()) {
				cObjects = readCObjects(rs);
			}

		} catch (SQLException ex) {
			throw new DatabaseException("SELECT failed", ex);

		} finally {
			try {
				if (rs != null) { rs.close(); rs = null; }
				if (stmt != null) { stmt.close(); stmt = null; }
				if (con != null) { con.close(); con = null; }

			} catch (SQLException e ){ /* nop */ }
		}
		return cObjects;
	}


	public List<CObject> getCObjectsByProject(long projectID) throws DatabaseException {
		List<CObject> cObjects = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = null;

		try {
			con = this.database.getConnection();
			stmt = con.prepareStatement("SELECT * FROM c_object,c_class WHERE c_object.id_class=c_class.id "
									   + " AND c_class.id_project=?");

			stmt.setLong(1, projectID);
			rs = stmt.executeQuery();

			if (rs.next()) {
				cObjects = readCObjects(rs);
			}
			stmt.clearParameters();

		} catch (SQLException ex) {
			throw new DatabaseException("SELECT failed", ex);

		} finally {
			try {
				if (rs != null) { rs.close(); rs = null; }
				if (stmt != null) { stmt.close(); stmt = null; }
				if (con != null) { con.close(); con = null; }

			} catch (SQLException e ){ /* nop */ }
		}

		return cObjects;
	}

	/**
	 * Reads CObjects from a SQL Result Set
	 *
	 * @param rs The Result Set from the first CObject
	 * @return A List<CObject>
	 * @throws SQLException
	 */
	private List<CObject> readCObjects(ResultSet rs) throws SQLException{
		// The caller must already have moved rs onto the first row; that row is read before next()
		// is called again.
		List<CObject> cObjects = new ArrayList<CObject>();

		cObjects.add(readCObject(rs));
		while(rs.next()){
			cObjects.add(readCObject(rs));
		}

		return cObjects;
	}

	/**
	 * Reads a CObject out of a Database result.
	 *
	 * @param rs The result pointing to the CObject to read.
	 * @return The read CObject.
	 * @throws SQLException
	 */
	private CObject readCObject(ResultSet rs) throws SQLException{
		CObject cObject = new CObject();

		// Labels are qualified with c_object because the joined queries also return c_class
		// columns, including c_class.id.
		cObject.setID( rs.getLong("c_object.id"));
		cObject.setName(rs.getString("c_object.name"));
		cObject.setDescription( rs.getString("c_object.description"));
		cObject.setClassID(rs.getLong("c_object.id_class"));

		return cObject;
	}
}
