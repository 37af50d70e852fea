/*
 * Serves user-related remote calls: creating and updating user records through UserMapper, looking
 * users up by ID, nickname or project, and reporting who is online. Every method except createUser
 * with an empty session first validates the session through the inherited handler checks. Database
 * failures are printed and rethrown as RemoteException, so the remote caller sees them. Online
 * state comes from the shared SessionManager rather than the database, so getUserStatiByProject
 * and isOnline reflect live sessions.
 */
package coined.server.businesshandler;

import coined.server.businesslogic.SessionManager;
import coined.server.database.Database;
import coined.server.database.UserMapper;
import coined.server.database.UserToProjectMapper;
import coined.server.exceptions.DatabaseException;
import coined.server.model.User;
import coined.server.model.UserStatus;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class UserHandler extends Handler {
    
    public UserHandler(SessionManager sessionMgr, Database database, Logger logger) {
        super(sessionMgr, database, logger);
    }
    
    /**
     * An empty session string skips validation, so a user can be created before anyone has logged
     * in; any other session must be valid. Creation and modification times get the same timestamp,
     * and last logon starts at 0 until SessionHandler's logout writes the current time.
     */
    public void createUser(String session, User user) throws RemoteException {
        if (!session.equals("")) {
            throwExceptionIfSessionInvalid(session);
        }
        UserMapper userMapper = new UserMapper(getDatabase());
        
        try {
            long now = System.currentTimeMillis();
            user.setLastModified(now);
            user.setCreationTime(now);
            user.setLastLogon(0L);
            
            userMapper.insert(user);
        } catch (DatabaseException ex) {
            ex.printStackTrace();
            throw new RemoteException("User could not be created.", ex);
        }
        
    }
    
    public void updateUser(String session, User user) throws RemoteException {
        throwExceptionIfSessionInvalid(session);
        // Compares the record's ID with the session's user, so a caller can only overwrite their
        // own record; the event below is published only after the database update succeeds.
        if (user.getID() != getSessionMgr().getUserID(session))
            throw new RemoteException("Only the own user may be updated.");
        
        UserMapper userMapper = new UserMapper(getDatabase());
        try {
            user.setLastModified(System.currentTimeMillis());
            userMapper.update(user);
            
            HashMap<String, Long> longProps = new HashMap();
            if (!longProps.containsKey("userID")) longProps.put("userID", user.getID());
            if (!longProps.containsKey("id")) longProps.put("id", user.getID());
            // Publishes a UserInfo event of type 22 carrying both userID and id, the two
            // properties whose absence ChannelManager logs as an error.
            publishEvent(session, "UserInfo", 22, longProps, "User " + user.getID() + " has been updated");
            
        } catch (DatabaseException ex) {
            ex.printStackTrace();
            throw new RemoteException("User could not be updated.", ex);
        }
    }
    
    public User getUserByID(String session, long userID) throws RemoteException {
        throwExceptionIfSessionInvalid(session);
        
        UserMapper mapper = new UserMapper(getDatabase());
        User user = null;
        try {
            // Returns whatever the mapper yields; any exception other than DatabaseException is
            // wrapped as an unknown error.
            user = mapper.findByID(userID);
        } catch (DatabaseException ex) {
            ex.printStackTrace();
            throw new RemoteException("User not found.", ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RemoteException("Unkown error.", ex);
        }
        
        return user;
    }
    
    public User getUserByNickname(String session, String nickname) throws RemoteException {
        throwExceptionIfSessionInvalid(session);
        
        UserMapper mapper = new UserMapper(getDatabase());
        User user = null;
        try {
            user = mapper.findByNickname(nickname);
        } catch (DatabaseException ex) {
            ex.printStackTrace();
            throw new RemoteException("User not found.", ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RemoteException("Unkown error.", ex);
        }
        
        return user;
    }
    
    public User[] getUserByProject(String session, long projectID) throws RemoteException {
        throwExceptionIfSessionInvalid(session);
        
        List<User> buddyList = null;
        UserToProjectMapper mapper = new UserToProjectMapper(getDatabase());
        try {
            buddyList = mapper.getProjectMembers(projectID);
        } catch (DatabaseException ex) {
            ex.printStackTrace();
            throw new RemoteException("Buddies could not be determined.", ex);
        }
        
        // A null member list from the mapper becomes an empty array, so callers never get null.
        return (buddyList != null ? buddyList.toArray(new User[0]) : new User[0]);
    }
    
    public UserStatus[] getUserStatiByProject(String session, long projectID) throws RemoteException {
        throwExceptionIfSessionInvalid(session);
        
        List<User> buddyList = null;
        UserToProjectMapper mapper = new UserToProjectMapper(getDatabase());
        try {
            buddyList = mapper.getProjectMembers(projectID);
        } catch (DatabaseException ex) {
            ex.printStackTrace();
            throw new RemoteException("Buddies could not be determined.", ex);
        }
        
        if (buddyList == null || buddyList.size() == 0) {
            return new UserStatus[0];
        }
        
        // Wraps each member in a UserStatus and hands it to the session manager before storing it,
        // keeping the members' order.
        UserStatus[] buddyStatusArray = new UserStatus[buddyList.size()];
        for (int i = 0; i < buddyList.size(); i++) {
            UserStatus user = new UserStatus(buddyList.get(i));
            getSessionMgr().getUserStatus(user);
            buddyStatusArray[i] = user;
        }
        return buddyStatusArray;
    }
    
    public boolean[] isOnline(String session, long[] userIDs) throws RemoteException {
        throwExceptionIfSessionInvalid(session);
        
        // Result slots line up with userIDs and default to false; each live session marks at most
        // one slot because of the break. Example: userIDs [5, 7, 5] with one session for user 5
        // gives [true, false, false], so a repeated ID is only marked at its first position.
        boolean[] result = new boolean[userIDs.length];
        Set<String> sessionIDs = this.sessionMgr.getSessionIDs();
        Iterator<String> iter = sessionIDs.iterator();
        while (iter.hasNext()) {
            long userID = getSessionMgr().getUserID(iter.next());
            for (int i = 0; i < userIDs.length; i++) {
                if (userIDs[i] == userID) {
                    result[i] = true;
                    break;
                }
            }
        }
        return result;
    }
}
