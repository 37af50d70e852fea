package coined.server.businesshandler;

import coined.server.businesslogic.SessionManager;
import coined.server.database.Database;
import coined.server.database.UserMapper;
import coined.server.exceptions.DatabaseException;
import coined.server.exceptions.SessionInvalidException;
import coined.server.exceptions.UnknownUserException;
import coined.server.exceptions.UserAlreadyLoggedinException;
import coined.server.exceptions.WrongPasswordException;
import coined.server.model.User;

import java.rmi.RemoteException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class SessionHandler extends Handler {
    
    public SessionHandler(SessionManager sessionMgr, Database database, Logger logger) {
        super(sessionMgr, database, logger);
    }
    
    /**
     * Log the user in, check password, initialize his session and return the
     * session string
     * 
     * @throws RemoteException
     */
    public String loginUser(String nickname, String password) throws RemoteException {
    
        // find user by nickname
        User user = null;
        try {
            UserMapper userMapper = new UserMapper(getDatabase());
            user = userMapper.findByNickname(nickname);
        } catch (DatabaseException e) {
            // a failed lookup is treated like an unknown user
        }
        
        // check if user exists
        if (user == null) throw new UnknownUserException(nickname);
        
        // check password
        if (user.getPassword().equals(password)) {
            // check if user is already logged in
            if (getSessionMgr().isOnline(user.getID()))
                throw new UserAlreadyLoggedinException(user.getID());
            
            // initialize user's session
            String session = getSessionMgr().newSession(user.getID());
            
            HashMap<String, Long> longProps = new HashMap();
            if (!longProps.containsKey("userID")) longProps.put("userID", user.getID());
            if (!longProps.containsKey("id")) longProps.put("id", user.getID());
    
            // notify all other users that a member has logged in
            getChannelMgr().publishEvent("ClientInfo", 2, longProps, "User " + user.getID() + " logged in");
            
            return session;
        }
        // wrong password
        else
            throw new WrongPasswordException(nickname);
        
    }
    
    /**
     * Log a user out.
     * 
     * @throws RemoteException
     */
    public void logoutUser(String session) throws RemoteException {
    
        // check if session is valid
        if (!isValidSession(session))
            throw new RemoteException("Invalid session.", new SessionInvalidException(session));
        
        // close the user's open project first
        ProjectHandler handler = new ProjectHandler(getSessionMgr(), getDatabase(), getLogger());
        handler.doUserOpenedProject(session, -1L);
        
        // delete user's session
        long userID = getSessionMgr().getUserID(session);
        getSessionMgr().removeSession(session);
        
        // update last logon date
        updateLastLogon(userID);
        
        HashMap<String, Long> longProps = new HashMap();
        if (!longProps.containsKey("userID")) longProps.put("userID", userID);
        if (!longProps.containsKey("id")) longProps.put("id", userID);
        getChannelMgr().publishEvent("ClientInfo", 3, longProps, "User " + userID + " logged out");
        
        if (getSessionMgr().getSessionIDs().size() == 0)
            System.out.println("No users logged in");
    }
    
    private void updateLastLogon(long userID) {
        UserMapper mapper = new UserMapper(getDatabase());
        User user = null;
        try {
            user = mapper.findByID(userID);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        if (user == null) return;
        user.setLastLogon(System.currentTimeMillis());
        try {
            mapper.update(user);
        } catch (DatabaseException ex) {
            ex.printStackTrace();
        }
    }
    
    public void keepAlive(String session) throws RemoteException {
        if (!isValidSession(session))
            throw new RemoteException("Invalid session.", new SessionInvalidException(session));
        
        // tell the SessionManager that the user's client still responds
        getSessionMgr().setLastHeartBeat(session);
    }
}
