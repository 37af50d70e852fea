/*
 * Handles messages and their parameters: creation, update, deletion and lookup, each persisted
 * through a mapper built per call on the shared Database. Every method that takes a session checks
 * it first. Inserts and updates are scoped by the project ID from the session's ClientInfo, and
 * each successful write publishes an event with userID, id and parentID. Creating a message also
 * moves the project's active object, kept in the server-wide ProjectWatcher, to the message's
 * destination and announces this on the project's ObjectInfo channel. Listing a project's messages
 * can move the active object too, but without announcing it.
 */
package coined.server.businesshandler;

import coined.server.ServerContext;
import coined.server.businesslogic.ClientInfo;
import coined.server.businesslogic.ProjectWatcher;
import coined.server.businesslogic.SessionManager;
import coined.server.database.CMessageMapper;
import coined.server.database.Database;
import coined.server.database.MsgParamMapper;
import coined.server.exceptions.DatabaseException;
import coined.server.model.CMessage;
import coined.server.model.MsgParam;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class CMessageHandler extends Handler
{	
	public CMessageHandler(SessionManager sessionMgr, Database database, Logger logger)
	{
		super(sessionMgr, database, logger);
	}
		
	/**
	 * The message is stored under the project the session currently has open, taken from
	 * ClientInfo rather than from the message itself.
	 */
	public long createCMessage(String session, CMessage oMsg) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		long userID = getSessionMgr().getUserID(session);
		ClientInfo ci = getSessionMgr().getClientInfo(session);
		long projectID = ci.getCurrentProjectID();
		
		CMessageMapper oMsgMapper = new CMessageMapper(getDatabase());
		
		try
		{
			// Stamped on the server just before insert, in milliseconds since the epoch, so the
			// stored time comes from the server clock and not from the client.
			oMsg.setCreationTime(System.currentTimeMillis());
			oMsgMapper.insert(oMsg, projectID);
			
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			longProps.put("userID", userID);
			longProps.put("id", oMsg.getID());
			longProps.put("parentID", oMsg.getParentID());
						
			publishEvent(session, "MsgInfo", 121, longProps, "CMessage " + oMsg.getID() + " has been created");
			
			// Runs last, after the insert and its event; notify set to true makes it also publish
			// an ObjectInfo event for the destination.
			setActiveObject(projectID, oMsg.getDestID(), true);
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("CMessage could not be created.", ex);
		}
		return oMsg.getID();		
	}
	
	/**
	 * Stores the parameter under the session's current project; the event's parentID is the ID of
	 * the owning message.
	 */
	public long createMsgParam(String session, MsgParam param) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		long userID = getSessionMgr().getUserID(session);
		ClientInfo ci = getSessionMgr().getClientInfo(session);
		long projectID = ci.getCurrentProjectID();
		
		MsgParamMapper paramMapper = new MsgParamMapper(getDatabase());
		
		try
		{
			
			paramMapper.insert(param, projectID);
			
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			longProps.put("userID", userID);
			longProps.put("parentID", param.getMsgID());
			longProps.put("id", param.getID());			
						
			publishEvent(session, "MsgInfo", 161, longProps, "MsgParam " + param.getID() + " has been created");
			
			
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("MsgParam could not be created.", ex);
		}
		return param.getID();		
	}
	
	/**
	 * Updates within the current project and returns the parameter's ID as read after the update.
	 */
	public long updateMsgParam(String session, MsgParam param) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		long userID = getSessionMgr().getUserID(session);
		ClientInfo ci = getSessionMgr().getClientInfo(session);
		long projectID = ci.getCurrentProjectID();
		
		MsgParamMapper paramMapper = new MsgParamMapper(getDatabase());
		
		try
		{
			
			paramMapper.update(param, projectID);
			
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			longProps.put("userID", userID);
			longProps.put("parentID", param.getMsgID());
			longProps.put("id", param.getID());			
						
			publishEvent(session, "MsgInfo", 160, longProps, "MsgParam " + param.getID() + " has been updated");
			
			
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("MsgParam could not be changed.", ex);
		}
		return param.getID();		
	}
	
	public void deleteMsgParam(String session, long paramID) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		long userID = getSessionMgr().getUserID(session);
		
		MsgParamMapper paramMapper = new MsgParamMapper(getDatabase());
		
		try
		{
			// Loaded before the delete because the event needs the parameter's message ID as
			// parentID, and that can no longer be read once the row is gone.
			MsgParam param = paramMapper.findByID(paramID);
			paramMapper.delete(paramID);
			
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			longProps.put("userID", userID);
			longProps.put("parentID", param.getMsgID());
			longProps.put("id", param.getID());			
						
			publishEvent(session, "MsgInfo", 162, longProps, "MsgParam " + param.getID() + " has been created");
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("MsgParam could not be deleted.", ex);
		}
		
	}
	
	/**
	 * Takes no session and does no session check; it always updates the shared ProjectWatcher, and
	 * broadcasts the change only when notify is true.
	 */
	public void setActiveObject(long projectID, long objectID, boolean notify) throws RemoteException
	{		
		ProjectWatcher pw = ServerContext.getInstance().getProjectWatcher();
		pw.setActiveObject(projectID, objectID);
		
		if (notify)
		{
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			// No session user is involved here, so the payload carries 0 as userID.
			longProps.put("userID", 0l);
			longProps.put("id", objectID);
			
			// Channel name is "<projectID>#ObjectInfo"
			getChannelMgr().publishEvent(String.format("%d#%s", projectID, "ObjectInfo"), 83, longProps, "CObject " + objectID + " has been set active");
		}
	}
	
	/**
	 * A message that findByID does not return is skipped silently: no delete, no event and no
	 * exception.
	 */
	public void deleteOMessage(String session, long msgID) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		long userID = getSessionMgr().getUserID(session);
		
		CMessageMapper oMsgMapper = new CMessageMapper(getDatabase());
		
		try
		{
			// Loaded first so its parent ID is available for the deletion event.
			CMessage msg = oMsgMapper.findByID(msgID);
						
			if (msg != null)
			{
				oMsgMapper.delete(msgID);
				
				HashMap<String, Long> longProps = new HashMap<String, Long>();
				longProps.put("userID", userID);
				longProps.put("id", msgID);
				longProps.put("parentID", msg.getParentID());
							
				publishEvent(session, "MsgInfo", 122, longProps, "CMessage " + msgID + " has been deleted");
			}
			
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("Message could not be deleted", ex);
		}
			
	}
	
	/**
	 * Returns whatever findByID yields; any failure reaches the caller as RemoteException.
	 */
	public CMessage getOMessageByID(String session, long msgID) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		CMessageMapper mapper = new CMessageMapper(getDatabase());

		CMessage oMsg = null;
		
		try
		{
			oMsg = mapper.findByID(msgID);
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("CMessage not found.", ex);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new RemoteException("Unkown error.", ex);
		}
		return oMsg;	
	}
	
	public MsgParam getParamByID(String session, long paramID) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		MsgParamMapper mapper = new MsgParamMapper(getDatabase());

		MsgParam param = null;
		
		try
		{
			param = mapper.findByID(paramID);
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("MsgParam not found.", ex);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new RemoteException("Unkown error.", ex);
		}
		return param;	
	}

	
	public CMessage[] getCMessagesByProject(String session, long projectID) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		List<CMessage> oMsgList = null;
		
		CMessageMapper mapper = new CMessageMapper(getDatabase());
		
		try
		{
			oMsgList = mapper.getCMessagesByProject(projectID);
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("CMessages could not be determined.", ex);
		}
		
		// Move the active object to the destination of the last message
		if (oMsgList != null && oMsgList.size() != 0)
		{
			// Uses the last list element. For example, with destinations 5, 9 and 12 and a current
			// active object of 7, the active object becomes 12; when the watcher reports -1,
			// nothing changes. No event is published here, unlike setActiveObject with notify set.
			CMessage lastMsg = oMsgList.get(oMsgList.size() - 1);
			if (lastMsg != null)
			{
				ProjectWatcher pw = ServerContext.getInstance().getProjectWatcher();
				if (pw.getActiveObject(projectID) != -1l)
					pw.setActiveObject(projectID, lastMsg.getDestID());
			}
		}
		
		return oMsgList != null ? oMsgList.toArray(new CMessage[0]) : new CMessage[0]; 
	}
	
	/**
	 * The ID is the owning message's ID; the result lists that message's parameters, or an empty
	 * array when the mapper yields null.
	 */
	public MsgParam[] getParamsByID(String session, long msgID) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		List<MsgParam> msgParam = null;
		
		MsgParamMapper mapper = new MsgParamMapper(getDatabase());
		
		try
		{
			msgParam = mapper.getParamsByMsgID(msgID);
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("OMessages could not be determined.", ex);
		}
		return msgParam != null ? msgParam.toArray(new MsgParam[0]) : new MsgParam[0]; 
	}
	
	
	/**
	 * Fetches several messages in one mapper call and applies the same null-to-empty-array rule.
	 */
	public CMessage[] getOMessagesByIDs(String session, long[] oMsgIDs) throws RemoteException
	{
		throwExceptionIfSessionInvalid(session);
		
		List<CMessage> oMsgList = null;
		
		CMessageMapper mapper = new CMessageMapper(getDatabase());
		
		try
		{
			oMsgList = mapper.findByIDs(oMsgIDs);
		}
		catch (DatabaseException ex)
		{
			ex.printStackTrace();
			throw new RemoteException("OMessages could not be determined.", ex);
		}
		return oMsgList != null ? oMsgList.toArray(new CMessage[0]) : new CMessage[0]; 
	}
	
}
