/*
 * Stores, changes, deletes and loads rows of the c_fieldvalue table, each tying a value and a map
 * key to an object id and a field id. Each method takes a fresh connection from the shared
 * Database, runs one statement and closes everything in its finally block, ignoring errors raised
 * while closing. insert and update bind the same four columns in the same order, and update adds
 * the row id as a fifth parameter for its WHERE clause. A null value is written as SQL NULL, and
 * lookups return null rather than an empty list when no row matches.
 */
package coined.server.database;

import coined.server.exceptions.DatabaseException;
import coined.server.model.CFieldValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FieldValueMapper{

	/**
	 * Source of connections; each method opens its own and closes it before returning.
	 */
	private Database database = null;
	private Logger logger = null;

	public FieldValueMapper(Database database){
		logger = Logger.getLogger(FieldValueMapper.class);
		this.database = database;
	}

	/**
	 * Inserts the value, parent object id, field id and key, then writes the generated key into
	 * fieldValue's id; if no key is returned the id is set to 0.
	 */
	public void insert(CFieldValue fieldValue) throws DatabaseException{
		int offset=1;
		String sqlValues = "";
		long id=0;
		PreparedStatement stmt=null;
		Connection con=null;
		ResultSet rs=null;
		try{
			con = database.getConnection();

			sqlValues = String.format("INSERT INTO %s SET %s=?, %s=?, %s=?, %s=?",IFieldValue.SQL_TABLE,IFieldValue.COL_VALUE,
					IFieldValue.COL_ID_OBJECT,IFieldValue.COL_ID_FIELD,IFieldValue.COL_KEY);

			logger.debug(sqlValues);

			stmt = con.prepareStatement(sqlValues, Statement.RETURN_GENERATED_KEYS);				


			assert(fieldValue != null);
			
			// A null value is bound with setNull typed VARCHAR so the column receives SQL NULL
			// instead of a string.
			if(fieldValue.getValue()==null){
				stmt.setNull(offset, java.sql.Types.VARCHAR);
			} 
			else{
				stmt.setString(offset,  fieldValue.getValue());
			}
			offset++;
			stmt.setLong(offset,  fieldValue.getParentObj());
			offset++;
			stmt.setLong(offset,  fieldValue.getFieldID());
			offset++;
			stmt.setString(offset,  fieldValue.getKey());
		
			stmt.execute();

			rs = stmt.getGeneratedKeys();
			if (rs.next()) {
				id = rs.getLong(1);
			}

			stmt.clearParameters();

			fieldValue.setID(id);

		}catch(SQLException ex){
			throw new DatabaseException("CFieldValue INSERT failed "+ex,ex);
		}
		finally{
			try{
				if(rs!=null) {rs.close() ; rs=null;}
				if( stmt!=null) {stmt.close(); stmt=null;}
				if( con!=null){ con.close(); con=null;}
			}
			catch(SQLException ex){}
		}		
	}

	/**
	 * Overwrites all four columns of the row whose id equals fieldValue.getID(). If no row has
	 * that id, nothing changes and no error is raised, because the update count is never checked.
	 */
	public void update(CFieldValue fieldValue) throws DatabaseException{
		// This dereferences fieldValue, so a null argument fails here with a NullPointerException
		// before any connection is opened.
		logger.info("CFieldValue assigned from:"+fieldValue.getLastAssignmentSrc()+":"+
				fieldValue.getLastAssignmentSrcKind());
		int offset=1;
		String sqlValues = "";
		PreparedStatement stmt=null;
		Connection con=null;
		ResultSet rs=null;
		try{
			con = database.getConnection();

			sqlValues = String.format("UPDATE %s SET %s=?, %s=?,%s=?,%s=? WHERE %s=?", 
					IFieldValue.SQL_TABLE, IFieldValue.COL_VALUE,IFieldValue.COL_ID_OBJECT,IFieldValue.COL_ID_FIELD,
					IFieldValue.COL_KEY,IFieldValue.COL_ID);

			logger.debug(sqlValues);

			stmt = con.prepareStatement(sqlValues);				


			assert(fieldValue != null);

			if(fieldValue.getValue()==null){
				stmt.setNull(offset, java.sql.Types.VARCHAR);
			}
			else{
				stmt.setString(offset,  fieldValue.getValue());
			}
			offset++;
			stmt.setLong(offset,  fieldValue.getParentObj());
			offset++;
			stmt.setLong(offset,  fieldValue.getFieldID());
			offset++;
			stmt.setString(offset,  fieldValue.getKey());
			offset++;
			// The fifth parameter is the WHERE id; indexes 1 to 4 follow the SET order value,
			// object, field, key, the same as in insert.
			stmt.setLong(offset,  fieldValue.getID());		
			stmt.execute();
			stmt.clearParameters();

		}catch(SQLException ex){
			throw new DatabaseException("CFieldValue UPDATE failed "+ex,ex);
		}
		finally{
			try{
				// rs is never assigned in this method, so this branch is always skipped.
				if(rs!=null) {rs.close() ; rs=null;}
				if( stmt!=null) {stmt.close(); stmt=null;}
				if( con!=null){ con.close(); con=null;}
			}
			catch(SQLException ex){}
		}				
	}

	/**
	 * Removes the field value with this id. A missing row is not reported.
	 */
	public void delete(long id) throws DatabaseException{
		Connection con=null;
		Statement stmt=null;
		try{
			con = database.getConnection();
			stmt = con.createStatement();
			// Closed again in finally; close on an already closed Statement has no effect under
			// JDBC.
			stmt.execute("DELETE FROM "+IFieldValue.SQL_TABLE+" WHERE "+IFieldValue.COL_ID+"="+id);
			stmt.close();
		}
		catch(SQLException e){
			throw new DatabaseException("CFieldValue DELETE failed", e);
		}
		finally{
			try{
				if(stmt != null) {
					stmt.close();
					stmt = null;
				}
				if(con != null) {
					con.close();
					con = null;
				}
			}
			catch(SQLException e){}
		}
	}


	/**
	 * Returns the row with this id, or null when none exists.
	 */
	public CFieldValue findByID(long id) throws DatabaseException{
		CFieldValue fieldValue = null;

		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con=null;
		try{
			con = database.getConnection();
			stmt = con.prepareStatement(String.format("SELECT * FROM %s WHERE %s=?",IFieldValue.SQL_TABLE,
					IFieldValue.COL_ID));
			stmt.setLong(1, id);

			rs = stmt.executeQuery(); 

			if (rs.next()){
				fieldValue = readFieldValue(rs);
			}
			stmt.clearParameters();
		}
		catch(SQLException ex){
			throw new DatabaseException("CFieldValue SELECT failed", ex);
		}
		finally{
			try{
				if(rs != null) { 
					rs.close() ; 
					rs=null;
				}
				if(stmt != null) {
					stmt.close(); 
					stmt=null;
				}
				if(con != null) {
					con.close(); 
					con=null; 
				}
			}
			catch(SQLException ex){}	
		}
		return fieldValue;
	}

	/**
	 * Returns every value belonging to the object in whatever order the database yields, since
	 * there is no ORDER BY, or null when the object has none.
	 */
	public List<CFieldValue> getFieldValuesByObject(long objectID) throws DatabaseException{
		List<CFieldValue> fieldValues = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con=null;
		try{
			con = database.getConnection();
			stmt = con.prepareStatement("SELECT * FROM "+IFieldValue.SQL_TABLE+" WHERE "+IFieldValue.COL_ID_OBJECT+"=? ");
			stmt.setLong(1, objectID);

			rs = stmt.executeQuery(); 

			// readFieldValues reads the current row before advancing, so the cursor must already
			// be on a row.
			if (rs.next()){
				fieldValues = readFieldValues(rs);
			}
			stmt.clearParameters();
		}
		catch(SQLException ex){
			throw new DatabaseException("SELECT failed", ex);
		}
		finally{
			try{
				if(rs != null){ 
					rs.close() ; 
					rs=null;
				} 
				if(stmt != null){ 
					stmt.close(); 
					stmt=null;
				} 
				if(con != null) {
					con.close(); 
					con=null; 
				}
			}
			catch(SQLException ex){}	
		}
		return fieldValues;
	}

	/**
	 * Precondition: rs already points at a row. That row is read first, then the rest until the
	 * cursor is exhausted, so the list is never empty.
	 */
	private List<CFieldValue> readFieldValues(ResultSet rs) throws SQLException{
		List<CFieldValue> fieldValues = new ArrayList<CFieldValue>();
		fieldValues.add( readFieldValue(rs) );

		while(rs.next()){
			CFieldValue tmpFieldValue = readFieldValue(rs);
			fieldValues.add(tmpFieldValue);
		}
		return fieldValues;
	}

	/**
	 * Labels here are unqualified, unlike those in ChatMsgMapper.
	 */
	private CFieldValue readFieldValue(ResultSet rs) throws SQLException{
		CFieldValue fieldValue = new CFieldValue();
		fieldValue.setID(rs.getLong(IFieldValue.COL_ID));
		fieldValue.setValue(rs.getString(IFieldValue.COL_VALUE));
		fieldValue.setParentObj(rs.getLong(IFieldValue.COL_ID_OBJECT));
		fieldValue.setFieldID(rs.getLong(IFieldValue.COL_ID_FIELD));
		fieldValue.setKey(rs.getString(IFieldValue.COL_KEY));
		return fieldValue;
	}
}
