package coined.server.database;

import coined.server.exceptions.DatabaseException;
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
 * Maps c_position rows, keyed by id_object, each holding an x/y location.
 */
public class CPositionMapper {

	private Database database = null;
	private Logger logger = Logger.getLogger(CPositionMapper.class);


	public CPositionMapper(Database database) {
		this.database = database;
	}

	/**
	 * THIS CONST IS ONLY FOR INTER PACKAGE
	 * ACCESS, do not use  it!
	 *
	 */
	protected CPositionMapper() {
	}

	/**
	 * Returns a real connection to the DB,
	 * if possible otherwise null will be
	 * returned.
	 * @return Connection or null
	 * @throws SQLException
	 */
	private Connection getConnection() throws SQLException {
		// Without a Database (the protected constructor) this returns null, and insert and
		// updatePositions then return without writing anything.
		if(this.database != null)
			return this.database.getConnection();
		else
			return null;
	}
	/**
	 * Inserts the given Position into the DB.
	 *
	 * @param pos
	 * @throws DatabaseException
	 */
	public void insert(Position[] pos)
			throws DatabaseException {

		Connection con = null;
			try {
				con = this.getConnection();
				if(con != null)
					insertPositions(pos, con);

			} catch (SQLException ex) {
				throw new DatabaseException("Position INSERT failed", ex);

			} finally {
				try {
					if (con != null) { con.close(); con = null; }
				} catch (SQLException e ){ /* nop */ }
			}
	}


	// THIS METHOD IS ONLY FOR INTER PACKAGE
	// ACCESS, do not use  it!
	protected void insertPositions(Position[] positions,Connection con)
			throws DatabaseException {

		int offset = 1;
		String sqlValues = "";
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			// The caller owns con and this method never closes it, so CObjectMapper.insert can
			// reuse it and close it itself.
			if(con == null)
				return;

			// Do nothing if the positions array is
			// undefinded or empty.
			if(positions == null || positions.length == 0)
				return;

			/**
			 * INSERT INTO c_position (id_object, loc_x,loc_y)
			 * VALUES (?,?,?), (?,?,?), (?,?,?), ... ;
			 */

			offset = 1;
			sqlValues = String.format("INSERT INTO %s (%s,%s,%s) VALUES ",
					IPosition.SQL_TABLE,
					IPosition.COL_OBJ_ID,
					IPosition.COL_X, IPosition.COL_Y);

			// Builds one multi-row statement. For three positions the SQL ends in " (?,?,?) ,
			// (?,?,?) , (?,?,?) " and offset runs from 1 to 9, three per position in column order
			// id_object, loc_x, loc_y.
			String valueEntry = " (?,?,?) ";
			logger.debug(sqlValues);

			int i = 0;
			sqlValues += valueEntry;
			for( i= 1; i< positions.length;i++)
				sqlValues += (","+valueEntry);

			stmt = con.prepareStatement(sqlValues);

			for( i= 0; i< positions.length;i++){
				assert positions[i] != null;
				stmt.setLong(offset++	, positions[i].getObjID());
				stmt.setInt(offset++	, positions[i].getX());
				stmt.setInt(offset++	, positions[i].getY());
			}
			// The timing covers only the execute call, not building the statement.
			long timeBefore = System.currentTimeMillis();
			stmt.execute();
			long timeAfter = System.currentTimeMillis();

			logger.debug("Insert Position DB Entry took " + (timeAfter -timeBefore) + " millisecs");
			return; //Stop method



		} catch (SQLException ex) {
			//throw an Exception so the enclosing transaction will fail.
			throw new DatabaseException("Position INSERT failed ("+ ex+")", ex);

		} finally {
			try {
				if (rs != null) { rs.close(); rs = null; }
				if (stmt != null) { stmt.close(); stmt = null; }
				//DO NOT CLOSE CONNECTION.

			} catch (SQLException e) { /* nop */ } // do nothing, nothing can be done.
		}
	}


	/**
	 * Update all positions given by  the array of positions.
	 *
	 * @param positions
	 * @throws DatabaseException
	 */
	public void updatePositions(Position[] positions)
			throws DatabaseException {

		String sqlValues = "";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection con = null;

		try {
			con = this.getConnection();
			if(con == null)
				return;

			if(positions == null || positions.length == 0) {
				// nothing to do.
				return;
			}

			/**
			 * UPDATE c_position SET loc_x=?, loc_y=? WHERE id_object=?
			 */

			sqlValues = String.format("UPDATE %s SET %s=?, %s=? WHERE %s=?",
					IPosition.SQL_TABLE,
					IPosition.COL_X, IPosition.COL_Y,
					IPosition.COL_OBJ_ID);

			logger.debug(sqlValues);

			// One prepared statement is reused, with one execute per position. Parameters are x,
			// y, then id_object for the WHERE; an id_object with no row changes nothing and raises
			// no error.
			stmt = con.prepareStatement(sqlValues);

			long timeBefore = System.currentTimeMillis();
			for( int i= 0; i< positions.length;i++){
				assert positions[i] != null;
				stmt.setInt(1, positions[i].getX());
				stmt.setInt(2, positions[i].getY());
				stmt.setLong(3, positions[i].getObjID());
				stmt.execute();
				stmt.clearParameters();
			}
			long timeAfter = System.currentTimeMillis();

			logger.debug("Insert Position DB Entry took " + (timeAfter -timeBefore) + " millisecs");

		} catch (SQLException ex) {
			//throw an Exception so the enclosing transaction will fail.
			throw new DatabaseException("Position INSERT failed ("+ ex+")", ex);

		} finally {
			try {
				if (rs != null) { rs.close(); rs = null; }
				if (stmt != null) { stmt.close(); stmt = null; }
				if (con != null) { con.close(); con = null; }

			} catch (SQLException e) { /* nop */ } // do nothing, nothing can be done.
		}
	}


	/**
	 * Deletes one position according
	 * to the given id.
	 *
	 *
	 * @param objID
	 * @throws DatabaseException
	 */
	public void delete(long objID) throws DatabaseException {

		Connection con = null;  //null inidates uninitialized
		Statement  stmt = null;

		try {

			// Unlike insert, this reads database directly, so it and the finders require an
			// instance built with a Database.
			con = this.database.getConnection();
			stmt = con.createStatement();

			stmt.execute("DELETE FROM c_position WHERE id_object="+objID);
			stmt.close();

		} catch (SQLException e){
			throw new DatabaseException("Position DELETE failed", e);

		} finally {
			try {
				if (stmt != null) { stmt.close(); stmt = null; }
				if (con != null) { con.close();con = null; }

			} catch (SQLException e) { /* nop */}
		}
	}


	/**
	 * Read a Position from the database.
	 * The id is the unique ID of an cObject.
	 *
	 * @param id The ID of the cObject
	 * @return The Position or null if no
	 * 			Position was found.
	 * @throws DatabaseException
	 */
	public Position findByID(long id) throws DatabaseException {

		Position pos = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = null;

		try {
			con = this.database.getConnection();

			// Returns only the first matching row, or null when the object has no position.
			stmt = con.prepareStatement(String.format("SELECT * FROM %s WHERE %s=?", IPosition.SQL_TABLE, IPosition.COL_OBJ_ID));
			stmt.setLong(1, id);
			rs = stmt.executeQuery();

			if (rs.next()) {
				pos = readPosition(rs);
			}
			stmt.clearParameters();

		} catch (SQLException ex) {
			throw new DatabaseException("Position SELECT failed", ex);

		} finally {
			try {
				if (rs != null) { rs.close(); rs = null; }
				if (stmt != null) { stmt.close(); stmt = null; }
				if (con != null) { con.close(); con = null; }

			} catch (SQLException e ){ /* nop */ }
		}

		return pos;
	}

	public List<Position> findByIDs(long[] posIDs)
			throws DatabaseException {

		List<Position> poss = null;
		ResultSet rs = null;
		Statement stmt = null;
		Connection con = null;

		try {
			if(posIDs == null)
				return poss;

			// As in CObjectMapper.findByIDs, the array must not be empty. {3, 7} yields "id_object
			// in (3,7)".
			String whereClause =  ""+posIDs[0];
			for (int i = 1; i < posIDs.length; i++){
				whereClause += ","+posIDs[i];
			}

			String sql = String.format("SELECT * FROM %s WHERE %s in (%s)", IPosition.SQL_TABLE, IPosition.COL_OBJ_ID, whereClause);
			con = this.database.getConnection();
			stmt = con.createStatement();

			rs = stmt.executeQuery(sql);

			//read positions
			if (rs.next()) {
				poss = readPositions(rs);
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
		return poss;
	}

	public List<Position> getPositionsByProject(long projectID)
			throws DatabaseException {

		List<Position> poss = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = null;

		try {
			con = this.database.getConnection();
			// Joins through c_object to c_class to filter by project. readPosition reads labels
			// qualified with c_position because all three tables are in the result.
			String sqlStr = "SELECT * FROM c_position,c_object,c_class WHERE c_position.id_object=c_object.id"
					+ " AND c_object.id_class=c_class.id"
					+ " AND c_class.id_project=?";
			this.logger.info(sqlStr + " - projectID= " + projectID);
			stmt = con.prepareStatement(sqlStr);

			stmt.setLong(1, projectID);
			rs = stmt.executeQuery();

			// With no rows the result is null, not an empty list.
			if (rs.next()) {
				poss = readPositions(rs);
			}
			stmt.clearParameters();

		} catch (SQLException ex) {
			throw new DatabaseException("SELECT failed"+ ex, ex);

		} finally {
			try {
				if (rs != null) { rs.close(); rs = null; }
				if (stmt != null) { stmt.close(); stmt = null; }
				if (con != null) { con.close(); con = null; }

			} catch (SQLException e ){ /* nop */ }
		}

		return poss;
	}

	/**
	 * Reads all Positions starting at
	 * the current entry of the ResultSet.
	 *
	 * @param rs the current Resultset
	 * @return a List of read Positions
	 * @throws SQLException
	 */
	private List<Position> readPositions(ResultSet rs) throws SQLException{
		// The caller must have positioned rs on the first row already.
		List<Position> positions = new ArrayList<Position>();

		// Read the positions and adds them to the list
		positions.add(readPosition(rs));
		while(rs.next())
			positions.add(readPosition(rs));

		return positions;
	}

	private Position readPosition(ResultSet rs) throws SQLException{
		Position pos = new Position();

		String fq = IPosition.SQL_TABLE + ".";
		pos.setObjID(rs.getLong(fq + IPosition.COL_OBJ_ID));
		pos.setX(rs.getInt(fq + IPosition.COL_X));
		pos.setY(rs.getInt(fq + IPosition.COL_Y));

		return pos;
	}
}
