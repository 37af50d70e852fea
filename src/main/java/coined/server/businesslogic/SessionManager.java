package coined.server.businesslogic;

import coined.server.businesshandler.SessionHandler;
import coined.server.database.Database;
import coined.server.model.UserStatus;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.axis.session.Session;
import org.apache.axis.session.SimpleSession;
import org.apache.axis.utils.SessionUtils;
import org.apache.log4j.Logger;

/**
 * The is an implementation of an Session Manager This class is a thread, which
 * removes Sessions after a Timeout, registers Sessions and gives Information
 * about a specific Session
 * 
 * 
 */
public class SessionManager extends Thread {

	 /** The time out. */
	 private int timeOut = 5 ;
	 
	 /** The sleeping time. */
 	 private int sleepingTime = 500;
	 
	 /** The last heart beat key. */
	 private String lastHeartBeatKey = "lastHeartBeat";
	
	 /** The user prop name. */
	 private String userPropName = "userID";
	 
	 /** The client info prop name. */
	 private String clientInfoPropName = "clientinfo";
	 
		
	/** The logger. */
 private Logger logger;

	/** The database. */
private Database database;
	
	/**
	 * Hashmap wich helds the Session informations. The Key is an String
	 * containing the SessionID
	 */
	private Map<String, Session> sessionMap = new ConcurrentHashMap<String, Session>();
		
	/**
	 * Initializes an SessionManager and starts the timeout thread.
	 */
	public SessionManager(Logger logger, Database database){
		super();
		this.logger = logger;
		this.database = database;
		// The thread starts inside the constructor, so logger and database must be assigned before
		// this call; run() uses both.
		this.start();
	}
	/**
	 * Creates a new session for the given user and registers it
	 * 
	 * @param userID the user the session belongs to
	 * @return the ID of the new session
	 */
	public String newSession(long userID){
	
		String sid = SessionUtils.generateSessionId();
		SimpleSession newSession = new SimpleSession();
		
		ClientInfo clientInfo = new ClientInfo(sid);
		
		clientInfo.setUserID(userID);
		newSession.set(this.getClientInfoPropName(), clientInfo);
		newSession.setTimeout(getTimeout());
		newSession.set(this.getUserPropName(), userID);
		// The heartbeat is stored at creation. Without it, getLastHeartBeat would unbox a missing
		// value during the first sweep.
		newSession.set(this.getLastHeartBeatKey(), new Long(System.currentTimeMillis()));		
		sessionMap.put(sid, newSession);
		
		return sid;
	}

		
	/**
	 * Method registers the last occurrence of an heart beat message.
	 * 
	 * @param sid the sid
	 */
	public void setLastHeartBeat(String sid) {
		Session s = sessionMap.get(sid);
		s.set(this.getLastHeartBeatKey(), new Long(System.currentTimeMillis()));
	}

	/**
	 * Method returns the last occurrence of an heart beat message
	 * 
	 * @param sid the sid
	 * 
	 * @return long Returns the last occurenct of a heart beat message
	 */
	public long getLastHeartBeat(String sid) {
		Session s = sessionMap.get(sid);
		// A session removed meanwhile has nothing left to time out; it counts as beating now.
		if (s == null) return System.currentTimeMillis();
		// Throws NullPointerException if no heartbeat is stored.
		Long last = (Long) s.get(this.getLastHeartBeatKey());
		return last;
	}

	/**
	 * Removes an specific session
	 * 
	 * @param session Session to be removed
	 */
	public void removeSession(String session){
		sessionMap.remove(session);
	}

	/**
	 * Method returns a session for a given SessionID.
	 * 
	 * @param sid the sid
	 * 
	 * @return Session Returns the Session with given Session ID sid
	 */
	public Session getSession(String sid){
		return sessionMap.get(sid);
	}
	
	/**
	 * Sets an value to a give key 
	 * 
	 * Notice: This method assumes, that the session contains information under the given name
	 * 
     * @param sid the session identifier for one specific session
	 * @param key the key wich can be used to identify the value again in the map 
	 * @param object the value wich should be stored under the given key
	 */
	public void set(String sid, String key, Object object){
		Session session = getSession(sid);
		session.set(key, object); 
	}

	/**
	 * Gets an value for a given key
	 * 
     * @param sid the session identifier for one specific session
	 * @param key the key wich is needed to identify the value 
	 */
	public Object get(String sid, String key) {
		return getSession(sid).get(key);
	}

	/* 
	 * (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run(){
		while(!isInterrupted()){
			// This is the map's live key view. Iterating it does not throw
			// ConcurrentModificationException while sessions are added or removed.
			Set<String> sessionSet = getSessionIDs();
			Iterator<String> sidIterator = sessionSet.iterator();
			while(sidIterator.hasNext()){
				String sid = sidIterator.next();
				long now = System.currentTimeMillis();
				// Elapsed time is in milliseconds and is compared directly with timeOut, so
				// timeOut is read as milliseconds here.
				long timediv = now - this.getLastHeartBeat(sid);
				if (timediv >= getTimeout()) {
					logger.info("Session Timeout: " + sid);
					// Timed-out sessions are handed to SessionHandler.logoutUser. A
					// RemoteException is only logged, so the sweep carries on with the remaining
					// sessions.
					SessionHandler sh = new SessionHandler(this, this.database, this.logger);
					try {
						sh.logoutUser(sid);
					} catch (RemoteException e) {
						logger.error("Couldn't unregister Session after timeout!" + e.getCause());
					}
				}
			}
			
			try {
				Thread.sleep(getSleepingTime());
			} catch (InterruptedException e) {
				// Thread.sleep clears the interrupt flag when it throws. Setting it again makes
				// the loop condition end the thread.
				this.interrupt();
			}				
		}
	}

	/**
	 * Checks, if the session is a valid session identifier (registered & not 
	 * timed out) 
	 * 
	 * @param sid sessionID to be validated
	 * @return true if the given sessionID is valid, otherwise false
	 */
	public boolean isValidSession(String sid){
		boolean result = false;
		Session s = getSession(sid);	
		if (s != null)
			result = (getSession(sid).getTimeout() != -1);
		return result;
	}
	
	/**
	 * Checks whether the given user has a registered session.
	 * 
	 * @param userID the user to check
	 * @return true if a session of the given user exists, otherwise false
	 */
	public boolean isOnline(long userID){
	    Set<String> sessionIDs = getSessionIDs();
		Iterator<String> iter = sessionIDs.iterator();
		while (iter.hasNext()){
			// Matches on the first session found for the user. The map gives no iteration order.
			if(userID == this.getUserID(iter.next()))
				return true;
		}
		return false;
	}

	/**
	 * Marks the given user as online and sets his current project, if a
	 * session of the user exists.
	 * 
	 * @param user the user status to be filled
	 */
	public void getUserStatus(UserStatus user) {
	    Set<String> sessionIDs = getSessionIDs();
		Iterator<String> iter = sessionIDs.iterator();
		while (iter.hasNext()){
			String session = iter.next();
			// Only the first matching session is used. If none matches, user is left unchanged.
			if (user.getID() == this.getUserID(session)) {
				ClientInfo ci = getClientInfo(session);
				user.setCurProject(ci.getCurrentProjectID());
				user.setOnline(true);
				break;
			}
		}
	}

	// -------------------------------------------------------------------------
	/**
	 * Gets the user id.
	 * 
	 * @param sid the session id
	 * 
	 * @return the user id
	 */
	public long getUserID(String sid) {
		Session s = getSession(sid);
		// Returns -1 when the session or its user property is missing. The failed unboxing is
		// caught and its stack trace printed.
		long result = -1;
		try {
			result = (Long) s.get(this.getUserPropName());
		} catch (NullPointerException e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Method returns an Collection of Sessions
	 * 
	 * @return a Collection of Sessions
	 */
	public Collection<Session> getSessions() {
		// Live view backed by the session map; removals through it remove sessions.
		return sessionMap.values();
	}

	/**
	 * Method returns a Set of Strings, which contains the Session IDs of
	 * the contained sessions
	 * 
	 * @return Set<String>
	 */
	public Set<String> getSessionIDs() {
		return sessionMap.keySet();
	}
	
	/**
	 * Method returns the SessionID for an registered user. 
	 * 
	 * @param userID the userID
	 * 
	 * @return the SessionID. If no session was found, the method will return an empty string
	 */
	public String getSessionByUserID(long userID){
		Iterator<String> iterator = getSessionIDs().iterator();
		while (iterator.hasNext()){
				String session = iterator.next();
				long id = getUserID(session);
				if (userID == id){
					return session;
				}
		}
		// An empty string, never null, signals that the user has no session.
		return "";
	}

	/**
	 * Gets the timeout.
	 * 
	 * @return the timeout
	 */
	private int getTimeout() {
		return timeOut;
	}

	/**
	 * Gets the user prop name.
	 * 
	 * @return the user prop name
	 */
	protected String getUserPropName() {
		return userPropName;
	}

	/**
	 * Gets the sleeping time.
	 * 
	 * @return the sleeping time
	 */
	public int getSleepingTime() {
		return sleepingTime;
	}

	/**
	 * Sets the sleeping time.
	 * 
	 * @param sleepingTime the new sleeping time
	 */
	public void setSleepingTime(int sleepingTime) {
		this.sleepingTime = sleepingTime;
	}

	/**
	 * Gets the time out.
	 * 
	 * @return the time out
	 */
	public int getTimeOut() {
		return timeOut;
	}

	/**
	 * Sets the time out.
	 * 
	 * @param timeOut the new time out
	 */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	/**
	 * Gets the client info prop name.
	 * 
	 * @return the client info prop name
	 */
	protected String getClientInfoPropName() {
		return clientInfoPropName;
	}

	/**
	 * Gets the last heart beat key.
	 * 
	 * @return the last heart beat key
	 */
	public String getLastHeartBeatKey() {
		return lastHeartBeatKey;
	}

	/**
	 * Sets the last heart beat key.
	 * 
	 * @param lastHeartBeatKey the new last heart beat key
	 */
	public void setLastHeartBeatKey(String lastHeartBeatKey) {
		this.lastHeartBeatKey = lastHeartBeatKey;
	}

	/**
	 * Sets the user prop name.
	 * 
	 * @param property the new user prop name
	 */
	public void setUserPropName(String property){
		this.userPropName = property;
	}

	/**
	 * Gets the client info.
	 * 
	 * @param session the session
	 * 
	 * @return the client info
	 */
	public ClientInfo getClientInfo(String session) {
		Session s = getSession(session);
		return (ClientInfo) s.get(this.getClientInfoPropName());
	}
	
	/**
	 * Gets the project id.
	 * 
	 * @param session the session
	 * 
	 * @return the project id
	 */
	public long getProjectID(String session) {
		Session s = getSession(session);
		ClientInfo ci =  (ClientInfo) s.get(this.getClientInfoPropName());
		return ci.getCurrentProjectID();
	}
	
}
