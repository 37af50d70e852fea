package coined.server.database;

import coined.server.exceptions.DatabaseException;
import coined.server.model.CAssignment;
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
 * ChangeAssignment DB Mapper
 *
 * 
 */
public class CAssignmentMapper {
	
	/** The database. */
	private Database database = null;
	
	private Logger logger = Logger.getLogger(CAssignmentMapper.class);
	
	public CAssignmentMapper() {
		super();
	}
	
	/**
	 * Instantiates a new CAssignment mapper.
	 */
	public CAssignmentMapper(Database db) {
		super();
		database = db;
	}
	
	
	/**
	 * Gets the connection.
	 *
	 * @return      The Connection
	 * @exception   SQLException 
	 */
	public Connection getConnection() throws SQLException {
		
		    if (database != null)
		    	return database.getConnection();
		    else return null;
	}
	
	/**
	 * Creates a new cAssignment entry in the database
	 *
	 * @param       cAssignment    The new cAssignment Object
	 * @exception   DatabaseException 
	 */
	public void insert(CAssignment cAssignment) throws DatabaseException {
		Connection con = null;
		try {
			con = getConnection();
			// With no database, getConnection returns null and nothing is written, without an
			// error.
			if (con != null) insertAssignment(cAssignment, con);
		} 
		catch (SQLException ex) {
			throw new DatabaseException("CAssignment INSERT failed", ex);
		} finally {
		    try { if (con != null) { con.close(); con=null; } }
		    catch (SQLException ex2) {}
		}
	}
	

	
	/**
	 * Creates a new cAssignment entry in the database from an open DB connection
	 *
	 * @param       cAssignment    The new cAssignment Object
	 * @param       con            The open DB connection
	 * @exception   DatabaseException 
	 */
	protected void insertAssignment(CAssignment cAssignment, Connection con) throws DatabaseException {
	    String sqlValues = "";
	    long id = 0;
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    int offset = 1;
	    try {
	      // The connection belongs to the caller and is not closed here.
	      if (con == null) return;
	      sqlValues = String.format("INSERT INTO %s SET %s=?, %s=?,%s=?,%s=?,%s=?,%s=?,%s=?", 
	    		  						ICAssignment.SQL_TABLE, ICAssignment.COL_TIMESTAMP, ICAssignment.COL_ID_DEST,
	    		  						ICAssignment.COL_DEST_KIND, ICAssignment.COL_ID_SRC, ICAssignment.COL_SRC_KIND,
	    		  						ICAssignment.COL_NEW_VALUE, ICAssignment.COL_ID_PROJECT);

	      stmt = con.prepareStatement(sqlValues, Statement.RETURN_GENERATED_KEYS);

	      // Checked only when assertions are enabled. Otherwise a null cAssignment fails with
	      // NullPointerException at the next line.
	      assert cAssignment != null;    
	      // Parameter positions 1 to 7 must follow the column order in the format string above.
	      stmt.setLong(offset, cAssignment.getTimestamp());
	      offset++;
	      stmt.setLong(offset, cAssignment.getDestID());
	      offset++;	 
	      stmt.setInt(offset, cAssignment.getDestKind());
	      offset++;		 
	      stmt.setLong(offset, cAssignment.getSrcID());
	      offset++;	 
	      stmt.setInt(offset, cAssignment.getSrcKind());
	      offset++;	      
	      stmt.setString(offset, cAssignment.getNewValue());
	      offset++;		 
	      stmt.setLong(offset, cAssignment.getProjectID());
	  
	      stmt.execute();
	      rs = stmt.getGeneratedKeys();
	      // The ID stays 0 if the driver returns no generated key.
	      if (rs.next()) {
	        id = rs.getLong(1);
	      }
	      stmt.clearParameters();
	      
	      cAssignment.setID(id);

	    } catch (SQLException ex) {
	    	throw new DatabaseException("CAssignment Insert failed" + ex, ex);
	    } 
	    finally {
	      try {
	    	if (rs != null) {rs.close(); rs = null;}
	        if (stmt != null) { stmt.close(); stmt = null; }
	      } catch (SQLException ex2) {
	      }
	    }
	}
	
	/**
	 * Updates the given cAssignment. If there is no matching assignment, nothing will be written
	 * to the database. 
	 * The ID of the assignment must be valid. Otherwise, the entry will not be updated.
	 *
	 * @param       cAssignment    The updated cAssignment Object
	 * @exception   DatabaseException 
	 *
	 */
	public void update(CAssignment cAssignment) throws DatabaseException {
		int offset = 1;
		String sqlValues = "";
		PreparedStatement stmt = null;
	        Connection con = null;
	        ResultSet rs = null;

	        try {
	            con = database.getConnection();
			
				sqlValues = String.format("UPDATE %s SET %s=?, %s=?,%s=?,%s=?,%s=?,%s=?,%s=? WHERE %s=?", 
						ICAssignment.SQL_TABLE, ICAssignment.COL_TIMESTAMP, ICAssignment.COL_ID_DEST,
						ICAssignment.COL_DEST_KIND, ICAssignment.COL_ID_SRC, ICAssignment.COL_SRC_KIND,
						ICAssignment.COL_NEW_VALUE, ICAssignment.COL_ID_PROJECT, ICAssignment.COL_ID);		
				
				logger.info(sqlValues + ", ID: " + cAssignment.getID());
					
	            stmt = con.prepareStatement(sqlValues);
			   
	            assert cAssignment != null;    
			    stmt.setLong(offset, cAssignment.getTimestamp());
			    offset++;
			    stmt.setLong(offset, cAssignment.getDestID());
			    offset++;	 
			    stmt.setInt(offset, cAssignment.getDestKind());
			    offset++;		 
			    stmt.setLong(offset, cAssignment.getSrcID());
			    offset++;	 
			    stmt.setInt(offset, cAssignment.getSrcKind());
			    offset++;	
			    stmt.setString(offset, cAssignment.getNewValue());
			    offset++;	
			    stmt.setLong(offset, cAssignment.getProjectID());
			    offset++;	
			    // Parameter 8 is the WHERE id. If no row has this ID, nothing changes and no error
			    // is raised.
			    stmt.setLong(offset, cAssignment.getID());
						  
	            stmt.execute(); 
	            stmt.clearParameters();
			     
	     } 
	     catch (SQLException ex) {
	    	   throw new DatabaseException("CAssignment UPDATE failed", ex);
	     } finally {
	        try {
	        	if (rs != null) { rs.close(); rs = null; }
	        	if (stmt != null) { stmt.close(); stmt = null; }
	            if (con != null) {con.close(); con = null;}               
	        }catch (SQLException ex2) {
		}
	}
	}
	
	/**
	 * Deletes the given assignment from the database. The ID must be a valid assignment ID.
	 *
	 * @param       id    The ID of the assignment to erase
	 * @exception   DatabaseException 
	 */
	public void delete(long id) throws DatabaseException {
		Connection con = null;
		Statement              stmt = null;
		
		try {
		    con = database.getConnection(); 
		    stmt = con.createStatement();
		    
					
			// id is a long, so the concatenated SQL holds only a number. If no row matches,
			// nothing is deleted.
			stmt.execute("DELETE FROM c_assignment WHERE id=" + id);
			stmt.close();
			
		} 
		catch (SQLException e) {
	    	   throw new DatabaseException("CAssignment DELETE failed", e);
		} finally {
	        try {
	        if (stmt != null) { stmt.close(); stmt = null; }
	        if (con != null) {con.close(); con = null;}               
	    }catch (SQLException ex2) {
		}
		}
	}
	
	/**
	 * Inserts a cAssignment Entry into the DB for the given message parameter.
	 * @param con The open DB-Connection
	 * @param msgParam The MsgParam containing the change
	 * @param timestamp The timestamp the assignment was done, 0 for the current time
	 * @param projectID The Project ID for the project the Message is contained in
	 * @throws DatabaseException
	 */
	protected void createAssignment(Connection con, MsgParam msgParam, long timestamp, long projectID) throws DatabaseException {
			CAssignment assignment = new CAssignment();
			
			assignment.setDestID(msgParam.getID());
			// A timestamp of 0 means the current time.
			assignment.setTimestamp(timestamp != 0 ? timestamp : System.currentTimeMillis());				
			assignment.setProjectID(projectID);
			// The destination kind is always 1 for assignments created from a message parameter.
			assignment.setDestKind(1);

			assignment.setSrcID(msgParam.getLastAssignmentSrc());
			assignment.setSrcKind(msgParam.getLastAssignmentSrcKind());
			assignment.setNewValue(msgParam.getValue());
			
			long timeBefore = System.currentTimeMillis();
			// Runs on the caller's open connection, which stays open afterwards.
			insertAssignment(assignment, con);
			
			long timeAfter = System.currentTimeMillis();
			logger.info("Assignemt DB Entry with open connie took " + (timeAfter - timeBefore) + " millisecs");
	    }
	

	
	/**
	 * Returns the Assignment Log Entry witht he given ID. 
	 *
	 * @param       id              The ID of the valid assignment
	 * @exception   DatabaseException 
	 */
	public CAssignment findByID(long id) throws DatabaseException{
		CAssignment cAssignment = null;
		
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con = null;

		try {
			con = database.getConnection();	
			
			stmt = con.prepareStatement(String.format("SELECT * FROM %s WHERE %s=?", 
					ICAssignment.SQL_TABLE, ICAssignment.COL_ID));
		    stmt.setLong(1, id);
		    rs = stmt.executeQuery();
		    // Returns null when no row has this ID.
		    if (rs.next()) cAssignment = readCAssignment(rs);
		    
		    stmt.clearParameters();
		   } catch (SQLException ex) {
		      throw new DatabaseException("CAssignment SELECT failed", ex);
		    } finally {
		        try {
		            if (rs != null) { rs.close(); rs = null; }
		            if (stmt != null) { stmt.close(); stmt = null; }
	 	            if (con != null) {con.close(); con = null;}               
		        } catch (SQLException ex2) {}
		    }

		    return cAssignment;
	}



	/**
	 * Gets the all CAssignmnets by Project.
	 *
	 * @param projID the ID of the Project
	 * @exception   DatabaseException 
	 * @return the list, or null if there are none
	 */
	public List<CAssignment> getCAssignmentsByProject(long projID) throws DatabaseException{

		List<CAssignment> cAssignments = null;
			
			ResultSet rs = null;
			PreparedStatement stmt = null;
			Connection con = null;
	
			try {
				con = database.getConnection();	
				
				String sqlStr =  "SELECT * FROM c_assignment WHERE id_project=? ORDER BY timestamp";

				logger.info(sqlStr+" "+projID);
				stmt = con.prepareStatement(sqlStr);
				logger.info(sqlStr+" "+projID);
			    stmt.setLong(1, projID);  
			    rs = stmt.executeQuery();
			    // Returns null rather than an empty list when the project has no assignments.
			    if (rs.next()) cAssignments = readCAssignments(rs);
			    
			    stmt.clearParameters();
			   } catch (SQLException ex) {
			      throw new DatabaseException("SELECT failed "+ex, ex);
			    } finally {
			        try {
			            if (rs != null) { rs.close(); rs = null; }
			            if (stmt != null) { stmt.close(); stmt = null; }
		 	            if (con != null) {con.close(); con = null;}               
			        } catch (SQLException ex2) {}
			    }

			    return cAssignments;
	}

	/**
	 * Gets the all CAssignments by Project and timestamp.
	 *
	 * @param after the lower limit
	 * @param before the upper limit, ignored if not positive
	 * @param projID the ID of the Project
	 * @exception   DatabaseException 
	 * @return List<CAssignment>
	 */
	public List<CAssignment> getCAssignmentsByTimestamp(long after, long before, long projID) throws DatabaseException{

		List<CAssignment> cAssignments = null;
			
			ResultSet rs = null;
			PreparedStatement stmt = null;
			Connection con = null;
			// A before of 0 or less drops the upper bound and leaves parameter 3 unset. For
			// example, after=100 and before=200 selects 100 < timestamp <= 200; before=0 selects
			// timestamp > 100.
			String beforeStr = before > 0 ? " AND timestamp<=? " : "";
			try {
				con = database.getConnection();	
				
				String sqlStr =  "SELECT * FROM c_assignment WHERE id_project=? AND timestamp>? "
											+ beforeStr 
											+" ORDER BY " + ICAssignment.COL_TIMESTAMP;

				logger.info(sqlStr+" "+projID+ " "+ after + " " + before );
				stmt = con.prepareStatement(sqlStr);
				logger.info(sqlStr+" "+projID);
			    stmt.setLong(1, projID);  
			    stmt.setLong(2, after);
			    if (before > 0)
			    	stmt.setLong(3, before);
			    rs = stmt.executeQuery();
			    // Null when no row matches. Rows are ordered by timestamp.
			    if (rs.next()) cAssignments = readCAssignments(rs);
			    
			    stmt.clearParameters();
			   } catch (SQLException ex) {
			      throw new DatabaseException("SELECT failed "+ex, ex);
			    } finally {
			        try {
			            if (rs != null) { rs.close(); rs = null; }
			            if (stmt != null) { stmt.close(); stmt = null; }
		 	            if (con != null) {con.close(); con = null;}               
			        } catch (SQLException ex2) {}
			    }

			    return cAssignments;
	}

	

	/**
	 * Read cAssignments.
	 *
	 * @param rs the Result Set
	 * @exception   SQLException 
	 * @return the list
	 */
	private List<CAssignment> readCAssignments(ResultSet rs)
		    throws SQLException {
		    
			// The cursor must already be on the first row. With three rows, the first is added
			// here and the loop adds the other two.
			List<CAssignment> cAssignments = new ArrayList<CAssignment>();
			cAssignments.add(readCAssignment(rs));
		    while (rs.next()) cAssignments.add(readCAssignment(rs));
		    return cAssignments;
	}	

	
	/**
	 * Reads a single entry from the Result Set
	 *
	 * @param rs the Result Set
	 * @exception   SQLException 
	 * @return      The CAssignment
	 */
	private CAssignment readCAssignment(ResultSet rs) throws SQLException{
		CAssignment cAssignment = new CAssignment();
		
		// Column names must match the c_assignment table used in the insert and update statements.
		cAssignment.setID(rs.getLong(ICAssignment.COL_ID));
		cAssignment.setTimestamp(rs.getLong(ICAssignment.COL_TIMESTAMP));
		cAssignment.setDestID(rs.getLong(ICAssignment.COL_ID_DEST));
		cAssignment.setDestKind(rs.getInt(ICAssignment.COL_DEST_KIND));
		cAssignment.setSrcID(rs.getLong(ICAssignment.COL_ID_SRC));
		cAssignment.setSrcKind(rs.getInt(ICAssignment.COL_SRC_KIND));
		cAssignment.setNewValue(rs.getString(ICAssignment.COL_NEW_VALUE));
		cAssignment.setProjectID(rs.getLong(ICAssignment.COL_ID_PROJECT));		
		logger.info("DestKind: "+cAssignment.getDestKind()+" SrcKind: "+cAssignment.getSrcKind());
		return cAssignment;
			
	}
}
