/*
 * Handles session-checked creation, deletion and lookup of chat messages through a ChatMsgMapper
 * built per call on the shared Database. Creation stamps the message on the server and stores it
 * under the caller's current project. Creation and deletion then publish a ChatInfo event through
 * the inherited publishEvent, which routes it to that project's channel. Database failures are
 * printed and rethrown as RemoteException.
 */
package coined.server.businesshandler;

import coined.server.businesslogic.ClientInfo;
import coined.server.businesslogic.SessionManager;
import coined.server.database.ChatMsgMapper;
import coined.server.database.Database;
import coined.server.exceptions.DatabaseException;
import coined.server.model.ChatMsg;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class ChatMsgHandler extends Handler {

    public ChatMsgHandler(SessionManager sessionMgr, Database database,
			Logger logger) {
    	super(sessionMgr, database, logger);
	}

	/** create a ChatMsg
     * @throws RemoteException 
     */
    public long createChatMsg(String session, ChatMsg cMsg) throws RemoteException {
    	throwExceptionIfSessionInvalid(session);
    	long userID = getSessionMgr().getUserID(session);
        ClientInfo ci = getSessionMgr().getClientInfo(session);
    	long projectID = ci.getCurrentProjectID();
    	ChatMsgMapper cMsgMapper = new ChatMsgMapper(getDatabase());
        
        try {
        	// Creation time and author are overwritten on the server, so any values the client set
        	// are replaced; the message is stored under the session's current project rather than
        	// one chosen by the client.
        	cMsg.setCreationTime(System.currentTimeMillis());
        	cMsg.setUserID(userID);
			cMsgMapper.insert(cMsg, projectID);
			// now send an update
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			longProps.put("userID", userID);
			longProps.put("id", cMsg.getID());
			// The event content is the message text itself, with the creation time as a long
			// property, so listeners can show the message without a further lookup.
			longProps.put("time", cMsg.getCreationTime());
			publishEvent(session, "ChatInfo", 181, longProps,
					cMsg.getText());
		} catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("ChatMsg could not be created.", ex);
		}
        return cMsg.getID();
    }

    /** delete a ChatMsg
     * @throws RemoteException 
     */
    public void deleteChatMsg(String session, long chatMsgID) throws RemoteException {
    	throwExceptionIfSessionInvalid(session);
    	long userID = getSessionMgr().getUserID(session);
    	ChatMsgMapper cMsgMapper = new ChatMsgMapper(getDatabase());
    	
		try {
			// Only the author may delete: a found message owned by another user aborts before the
			// delete. When findByID returns null, the ownership check is skipped and delete still
			// runs.
			ChatMsg cMsg = cMsgMapper.findByID(chatMsgID);
			if (cMsg != null && cMsg.getUserID() != userID)
				throw new RemoteException("Only its author may delete ChatMsg " + chatMsgID);
			cMsgMapper.delete(chatMsgID);
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			longProps.put("userID", userID);
			longProps.put("id", chatMsgID);
			publishEvent(session, "ChatInfo", 182, longProps,
					"ChatMsg " + chatMsgID + " has been deleted");

		} catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("Message could not be deleted", ex);
		}
    }

    /** get ChatMsg By ID
     * @throws RemoteException 
     */
    public ChatMsg getChatMsgByID(String session, long chatMsgID) throws RemoteException {
    	throwExceptionIfSessionInvalid(session);
    	// TODO: verify permissions to read the object
        // hand over to the ChatMsgMapper
    	ChatMsgMapper mapper = new ChatMsgMapper(getDatabase());
        ChatMsg cMsg = null;
        try {
			// The result of findByID is returned as is; any non-database exception is wrapped with
			// a separate message.
			cMsg = mapper.findByID(chatMsgID);
		} catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("ChatMsg not found.", ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RemoteException("Unkown error.", ex);
		}
		return cMsg;
    }

    /** get ChatMsgs By Project
     * @throws RemoteException 
     */
    public ChatMsg[] getChatMsgsByProject(String session, long projectID) throws RemoteException {
    	throwExceptionIfSessionInvalid(session);
        List<ChatMsg> cMsgList = null;
        
        // TODO: verify permissions to read the objects
        ChatMsgMapper mapper = new ChatMsgMapper(getDatabase());
		try {
			cMsgList = mapper.getChatMsgsByProject(projectID);
		} catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("ChatMsgs could not be determined.", ex);
		}
		// A null list from the mapper is turned into an empty array.
		return cMsgList != null ? cMsgList.toArray(new ChatMsg[0]) : new ChatMsg[0];
    }
    
    /** get ChatMsgs By IDs
     * @throws RemoteException 
     */
    public ChatMsg[] getChatMsgsByIDs(String session, long[] cMsgIDs) throws RemoteException {
    	throwExceptionIfSessionInvalid(session);
    	List<ChatMsg> cMsgList = null;
        
        // TODO: verify permissions to read the objects
        ChatMsgMapper mapper = new ChatMsgMapper(getDatabase());
		try {
			cMsgList = mapper.findByIDs(cMsgIDs);
		} catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("ChatMsgs could not be determined.", ex);
		}
		return cMsgList != null ? cMsgList.toArray(new ChatMsg[0]) : new ChatMsg[0];
    }

}
