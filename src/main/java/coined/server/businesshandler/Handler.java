package coined.server.businesshandler;

import coined.server.businesslogic.ChannelManager;
import coined.server.businesslogic.ClientInfo;
import coined.server.businesslogic.SessionManager;
import coined.server.database.Database;
import coined.server.exceptions.SessionInvalidException;
import coined.server.exceptions.UserNotOnlineException;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class Handler {
    
    public SessionManager sessionMgr = null;
    
    public Database database = null;
    
    public Logger logger = null;
    
    public ChannelManager channelMgr = ChannelManager.current();
    
    protected Locale locale = null;
    protected ResourceBundle messages = null;
    
	public Handler(SessionManager sessionMgr, Database database,
			Logger logger) {
		this.sessionMgr = sessionMgr;
		this.database = database;
		this.logger = logger;
	}
    
	/**
	 * @return the database
	 */
	public Database getDatabase() {
		return database;
	}
	
	/**
	 * @return the logger
	 */
	public Logger getLogger() {
		return logger;
	}
	
	/**
	 * @return the sessionMgr
	 */
	public SessionManager getSessionMgr() {
		return sessionMgr;
	}
	
	/**
	 * @return the channelMgr
	 */
	public ChannelManager getChannelMgr() {
		return channelMgr;
	}
    
    /**
     * verifies if a session is registered with the server 
     * @param session the session
     * @return boolean
     */
    public boolean isValidSession(String session) {
    	return getSessionMgr().isValidSession(session);
    }
    
    /**
     * @param session
     * @throws RemoteException
     */
    protected void throwExceptionIfSessionInvalid(String session) throws RemoteException {
    	if(!isValidSession(session)) {
        	throw new RemoteException("Invalid session.", new SessionInvalidException(session));
        }
    }
    
    /**
     * @param userID
     * @throws RemoteException
     */
    protected void throwExceptionIfUserNotOnline(long userID) throws RemoteException {
    	if(!getSessionMgr().isOnline(userID)) {
        	throw new RemoteException("usernotonline", new UserNotOnlineException(userID));
        }
    }
     
    /**
     * does nothing
     * @param session
     */
    void publishWithProjID(String session) {
    }
    
    /* publishes the event on the channel of the session's current project,
     * only if a project is selected */
    public void publishEvent(String session, String channelName, int eventType, HashMap<String, Long> longProps, String content) {
		ClientInfo ci = getSessionMgr().getClientInfo(session);
		long projectID = ci.getCurrentProjectID();
		if (projectID > 0) {
			getChannelMgr().publishEvent(
					String.format("%d#%s", projectID, channelName),
					eventType, longProps, content);
		} else {
			logger.info("projectID <= 0. Couldn't determine a channel to send the update to");
		}
    }
}
