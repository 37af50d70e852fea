/*
 * Stores and loads chat messages in the c_chatmsg table over JDBC, taking column names from
 * IChatMsg. Each public method borrows its own connection from the shared Database and runs one
 * statement. It then closes the result set, statement and connection in its finally block and
 * ignores any error raised while closing. Reads go through readChatMsgs, which expects the cursor
 * to already be on the first row, and readChatMsg, which copies one row into a ChatMsg.
 * SQLExceptions from the work itself are rethrown as DatabaseException, and lookups return null
 * rather than an empty result when nothing matches.
 */
package coined.server.database;

import coined.server.exceptions.DatabaseException;
import coined.server.model.ChatMsg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ChatMsgMapper{

	/**
	 * Source of connections; every method gets a fresh one and closes it before returning.
	 */
	private Database database = null;
	private Logger logger = null;

	public ChatMsgMapper(Database database){
		logger = Logger.getLogger(ChatMsgMapper.class);
		this.database = database;
	}

	/**
	 * Writes the text, user, object and creation time from chatMsg, plus the given projectID, then
	 * stores the generated key and projectID back into chatMsg so the caller's object mirrors the
	 * new row.
	 */
	public void insert(ChatMsg chatMsg, long projectID) throws DatabaseException{
		int offset=1;
		String sqlValues = "";
		long id=0;
		PreparedStatement stmt=null;
		Connection con=null;
		ResultSet rs=null;
		try{
			con = database.getConnection();

			sqlValues = String.format("INSERT INTO %s SET %s=?, %s=?,%s=?, %s=?, %s=?",
				IChatMsg.SQL_TABLE, IChatMsg.COL_TEXT,IChatMsg.COL_USER_ID, 
				IChatMsg.COL_OBJ_ID, IChatMsg.COL_CREATION_TIME,IChatMsg.COL_PROJECT_ID);
			stmt = con.prepareStatement(sqlValues, Statement.RETURN_GENERATED_KEYS);				


			assert(chatMsg != null);
			
			// Parameter indexes 1 to 5 follow the column order in the format string above;
			// changing the order on one side without the other stores values in the wrong columns.
			stmt.setString(offset,  chatMsg.getText());
			offset++;
			stmt.setLong(offset,  chatMsg.getUserID());
			offset++;
			stmt.setLong(offset,  chatMsg.getObjID());
			offset++;
			stmt.setLong(offset,  chatMsg.getCreationTime());
			offset++;
			stmt.setLong(offset,  projectID);	
			stmt.execute();

			rs = stmt.getGeneratedKeys();
			// If the driver returns no generated key, id stays 0 and the message is given id 0.
			if (rs.next()) {
				id = rs.getLong(1);
			}

			stmt.clearParameters();

			chatMsg.setID(id);
			chatMsg.setProjectID(projectID);
		}catch(SQLException ex){
			throw new DatabaseException("ChatMsg INSERT failed ("+ex+")",ex);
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
	 * Removes the message with this id. An id with no row raises no error.
	 */
	public void delete(long id) throws DatabaseException{
		Connection con=null;
		Statement stmt=null;
		try{
			con = database.getConnection();
			stmt = con.createStatement();
			stmt.execute("DELETE FROM "+IChatMsg.SQL_TABLE+" WHERE "+IChatMsg.COL_ID+"="+id);
			// The statement is also closed in the finally block; JDBC defines close on an already
			// closed Statement as having no effect.
			stmt.close();
		}
		catch(SQLException e){
			throw new DatabaseException("ChatMsg DELETE failed", e);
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
	 * Returns the row whose id matches, or null when there is none.
	 */
	public ChatMsg findByID(long id) throws DatabaseException{
		ChatMsg chatMsg = null;

		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con=null;
		try{
			con = database.getConnection();
			stmt = con.prepareStatement(String.format("SELECT * FROM %s WHERE %s=?",IChatMsg.SQL_TABLE,
					IChatMsg.COL_ID));
			stmt.setLong(1, id);

			rs = stmt.executeQuery(); 

			if (rs.next()){
				chatMsg = readChatMsg(rs);
			}
			stmt.clearParameters();
		}
		catch(SQLException ex){
			throw new DatabaseException("ChatMsg SELECT failed", ex);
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
		return chatMsg;
	}

	public List<ChatMsg> findByIDs(long[] chatMsgIDs) throws DatabaseException{
		List<ChatMsg> chatMsgs = null;
		ResultSet rs = null;
		Statement stmt = null;
		Connection con=null;
		try{
			// Null or empty input returns null before any connection is opened, and a query
			// matching no rows also returns null, so callers must handle null rather than an empty
			// list.
			if(chatMsgIDs==null || chatMsgIDs.length==0) return chatMsgs;
			// The ids are joined into a comma list placed directly in the SQL; for {4, 9, 12} this
			// gives "WHERE id in (4,9,12) ORDER BY creation_time". Rows come back by creation
			// time, not in input order, unknown ids are simply absent, and a repeated id still
			// yields its row once.
			String whereClause = chatMsgIDs[0]+"";
			for(int i=1;i<chatMsgIDs.length;i++) {
				whereClause = whereClause+","+chatMsgIDs[i];
			}
			String sql = String.format("SELECT * FROM %s WHERE %s in (%s) ORDER BY %s",
					IChatMsg.SQL_TABLE,IChatMsg.COL_ID,whereClause,IChatMsg.COL_CREATION_TIME);
			con = database.getConnection();
			stmt = con.createStatement();

			rs = stmt.executeQuery(sql); 

			// readChatMsgs reads the current row before advancing, so the cursor must already be
			// on a row here.
			if (rs.next()){
				chatMsgs = readChatMsgs(rs);
			}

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
		return chatMsgs;
	}

	
	/**
	 * Returns the project's messages oldest first by creation_time, or null when the project has
	 * none.
	 */
	public List<ChatMsg> getChatMsgsByProject(long projectID) throws DatabaseException{
		List<ChatMsg> chatMsgs = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		Connection con=null;
		try{
			con = database.getConnection();
			String sqlStr = "SELECT * FROM "+ IChatMsg.SQL_TABLE+" WHERE "+IChatMsg.COL_PROJECT_ID +"=? ORDER BY "+IChatMsg.COL_CREATION_TIME;
			logger.debug(sqlStr);
			stmt = con.prepareStatement(sqlStr);
			stmt.setLong(1, projectID);
			
			// Logs the prepared statement at info level after binding; what its text shows depends
			// on the driver.
			logger.info(stmt.toString());

			rs = stmt.executeQuery(); 

			if (rs.next()){
				chatMsgs = readChatMsgs(rs);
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
		return chatMsgs;
	}
	

	/**
	 * Precondition: rs already points at a row. It reads that row, then advances until the cursor
	 * is exhausted, so the list always has at least one element.
	 */
	private List<ChatMsg> readChatMsgs(ResultSet rs) throws SQLException{
		List<ChatMsg> chatMsgs = new ArrayList<ChatMsg>();
		//reading the first result of the select statement
		chatMsgs.add( readChatMsg(rs) );
		//iterating over the remaining selected ChatMsgs objects

		while(rs.next()){
			ChatMsg tmpChatMsg = readChatMsg(rs);
			chatMsgs.add(tmpChatMsg);
		}

		return chatMsgs;
	}

	private ChatMsg readChatMsg(ResultSet rs) throws SQLException{
		ChatMsg chatMsg = new ChatMsg();
		// Column labels are qualified with the table name, as in "c_chatmsg.text".
		String fq = IChatMsg.SQL_TABLE+".";
		chatMsg.setID(rs.getLong(fq+IChatMsg.COL_ID));
		chatMsg.setText(rs.getString(fq+IChatMsg.COL_TEXT));
		chatMsg.setProjectID(rs.getLong(fq+IChatMsg.COL_PROJECT_ID));
		chatMsg.setUserID(rs.getLong(fq+IChatMsg.COL_USER_ID));
		chatMsg.setObjID(rs.getLong(fq+IChatMsg.COL_OBJ_ID));
		chatMsg.setCreationTime(rs.getLong(fq+IChatMsg.COL_CREATION_TIME));
		return chatMsg;
	}
}
