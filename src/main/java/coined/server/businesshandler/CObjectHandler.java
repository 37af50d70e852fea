/*
 * Serves session-checked create, read, update and delete requests for CObjects and their
 * CFieldValues. Each request builds a fresh CObjectMapper or FieldValueMapper over the shared
 * Database. Every method first rejects an invalid session with a RemoteException, and the mutating
 * methods also read the caller's user ID before touching the database. After a successful write,
 * the method publishes a map of long properties (userID, id, and for field values parentID) plus a
 * text line through the inherited publishEvent. That event goes to the "<projectID>#<channel>"
 * channel of the session's current project, or is only logged when no project is selected. Any
 * DatabaseException is printed and rethrown wrapped in a RemoteException, with the original kept
 * as its cause.
 */
package coined.server.businesshandler;

import coined.server.businesslogic.SessionManager;
import coined.server.database.CObjectMapper;
import coined.server.database.Database;
import coined.server.database.FieldValueMapper;
import coined.server.exceptions.DatabaseException;
import coined.server.model.CFieldValue;
import coined.server.model.CObject;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class CObjectHandler extends Handler {

    public CObjectHandler(SessionManager sessionMgr, Database database,
			Logger logger) {
    	super(sessionMgr, database, logger);
	}

	/** create a CObject
     * @throws RemoteException 
     */
    public long createCObject(String session, CObject cObject) throws RemoteException {
    	// The session check runs first, so an invalid session never reaches getUserID or the
    	// database; the user ID is read before the insert so the event can name the acting user.
    	throwExceptionIfSessionInvalid(session);
    	long userID = getSessionMgr().getUserID(session);
    	CObjectMapper cObjectMapper = new CObjectMapper(getDatabase());
        
        try {
			// The event is built only after insert returns, so a failed insert publishes nothing.
			// Its id and the returned value are both read from cObject after the insert, so they
			// carry whatever ID the insert left on the object.
			cObjectMapper.insert(cObject);
			// now send an update
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			longProps.put("userID", userID);
			longProps.put("id", cObject.getID());
			// Event type 81 goes to the ObjectInfo channel of the caller's current project; the
			// code does not check that the object belongs to that project, and with no current
			// project nothing is sent.
			publishEvent(session, "ObjectInfo", 81, longProps,
					"CObject " + cObject.getID() + " has been created");
		} catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("CObject could not be created.", ex);
		}
        return cObject.getID();
    }

    /** delete a CObject
     * @throws RemoteException 
     */
    public void deleteCObject(String session, long objID) throws RemoteException {
    	throwExceptionIfSessionInvalid(session);
    	long userID = getSessionMgr().getUserID(session);
    	CObjectMapper objMapper = new CObjectMapper(getDatabase());
    	
		try {
			// If delete throws, no event is published; the id in the event is the requested objID
			// as passed in, not a value read back from the database.
			objMapper.delete(objID);
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			longProps.put("userID", userID);
			longProps.put("id", objID);
			publishEvent(session, "ObjectInfo", 82, longProps,
					"CObject " + objID + " has been deleted");

		} catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("Object could not be deleted", ex);
		}
    }

    /** update a CObject
     * @throws RemoteException 
     */
    public void updateCObject(String session, CObject cObject) throws RemoteException {
    	throwExceptionIfSessionInvalid(session);
    	long userID = getSessionMgr().getUserID(session);
    	CObjectMapper cObjectMapper = new CObjectMapper(getDatabase());
        
        try {
			// As with create, the update must succeed before the event with type 80 is published;
			// the id comes from the object as the client sent it.
			cObjectMapper.update(cObject);
			HashMap<String, Long> longProps = new HashMap<String, Long>();
			longProps.put("userID", userID);
			longProps.put("id", cObject.getID());
			publishEvent(session, "ObjectInfo", 80, longProps,
					"CObject " + cObject.getID() + " has been updated");

		} catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("CObject could not be updated.", ex);
		}
    }
    
    /** get CObject By ID
     * @throws RemoteException 
     */
    public CObject getCObjectByID(String session, long objectID) throws RemoteException {
    	throwExceptionIfSessionInvalid(session);
    	// TODO: verify permissions to read the object
        // hand over to the CObjectMapper
    	CObjectMapper mapper = new CObjectMapper(getDatabase());
        CObject cObject = null;
        try {
			// The result of findByID is returned unchanged; a DatabaseException and any other
			// exception are wrapped under different messages but both reach the caller as
			// RemoteException.
			cObject = mapper.findByID(objectID);
		} catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("CObject not found.", ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RemoteException("Unkown error.", ex);
		}
		return cObject;
    }
    
    /** get CObjects By Project
     * @throws RemoteException 
     */
    public CObject[] getCObjectsByProject(String session, long projectID) throws RemoteException {
    	throwExceptionIfSessionInvalid(session);
    	List<CObject> cObjectList = null;
        
        // TODO: verify permissions to read the objects
        CObjectMapper mapper = new CObjectMapper(getDatabase());
		try {
			cObjectList = mapper.getCObjectsByProject(projectID);
		} catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("CObjects could not be determined.", ex);
		}
		// A null list from the mapper becomes an empty array, so callers never receive null; for
		// example, a project with no objects yields an array of length 0.
		return cObjectList != null ? cObjectList.toArray(new CObject[0]) : new CObject[0];
    }
    
    /** get CObjects By IDs
     * @throws RemoteException 
     */
    public CObject[] getCObjectsByIDs(String session, long[] cObjectIDs) throws RemoteException {
    	throwExceptionIfSessionInvalid(session);
    	List<CObject> cObjectList = null;
        
        // TODO: verify permissions to read the objects
        CObjectMapper mapper = new CObjectMapper(getDatabase());
		try {
			// Order of results and handling of IDs that match nothing are left to findByIDs; this
			// method only converts its list to an array.
			cObjectList = mapper.findByIDs(cObjectIDs);
		} catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("CObjects could not be determined.", ex);
		}
		return cObjectList != null ? cObjectList.toArray(new CObject[0]) : new CObject[0];
    }
    
    /** get all FieldValues which are linked to the object
     * @throws RemoteException 
     */
    public CFieldValue[] getFieldValues(String session, long cObjectID) throws RemoteException{
    	throwExceptionIfSessionInvalid(session);
    	// TODO: verify permissions to read
    	List<CFieldValue> fieldValues = null;
        // hand over to the FieldValueMapper
    	FieldValueMapper mapper = new FieldValueMapper(getDatabase());
        try {
			fieldValues = mapper.getFieldValuesByObject(cObjectID);
		} catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("FieldValues could not be determined.", ex);
		}
		// As above, a null list from getFieldValuesByObject is turned into an empty array.
		return fieldValues != null ? fieldValues.toArray(new CFieldValue[0]) : new CFieldValue[0];
    }
    
    /**
     * create a new FieldValue
     */
    public long createFieldValue(String session, CFieldValue fv)  throws RemoteException{
    	throwExceptionIfSessionInvalid(session);
    	long userID = getSessionMgr().getUserID(session);
    	FieldValueMapper mapper = new FieldValueMapper(getDatabase());
    	try {
            // Order here is insert, then publish type 141 with parentID taken from
            // fv.getParentObj(), then create the assignment. A failing assignment therefore comes
            // after the event has already been sent, yet it still ends the call with a
            // RemoteException.
            mapper.insert(fv);
            HashMap<String, Long> longProps = new HashMap<String, Long>();
            longProps.put("userID", userID);
            longProps.put("id", fv.getID());
            longProps.put("parentID", fv.getParentObj());
            publishEvent(session, "FieldValueInfo", 141, longProps,
                    "FieldValue " + fv.getID() + " has been created");

            insertAssignment(fv, session);
		} catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("CFieldValue could not be created.", ex);
		}
    	return fv.getID();
    }
    
    /**
     * update a FieldValue
     * @param session
     * @param fv
     * @throws RemoteException
     */
    public void updateFieldValue(String session, CFieldValue fv) throws RemoteException {
    	throwExceptionIfSessionInvalid(session);
    	long userID = getSessionMgr().getUserID(session);
    	FieldValueMapper mapper = new FieldValueMapper(getDatabase());
    	try {
			// Unlike createFieldValue, the assignment is created before the event, so a failed
			// assignment here suppresses the update event with type 140.
			mapper.update(fv);
            insertAssignment(fv, session);
			HashMap<String, Long> longProps = new HashMap<String, Long>();
            longProps.put("userID", userID);
            longProps.put("id", fv.getID());
            longProps.put("parentID", fv.getParentObj());
            publishEvent(session, "FieldValueInfo", 140, longProps,
                    "FieldValue " + fv.getID() + " has been updated");
		} catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("CFieldValue could not be updated.", ex);
		}
    }

    /**
     * delete a specific FieldValue
     * @param session
     * @param fieldValueID
     * @throws RemoteException
     */
    public void deleteFieldValue(String session, long fieldValueID)  throws RemoteException {
    	throwExceptionIfSessionInvalid(session);
        long userID = getSessionMgr().getUserID(session);
        FieldValueMapper mapper = new FieldValueMapper(getDatabase());
    	try {
			// The deletion event carries only userID and id, with no parentID, because only the ID
			// is known here.
			mapper.delete(fieldValueID);
			HashMap<String, Long> longProps = new HashMap<String, Long>();
            longProps.put("userID", userID);
            longProps.put("id", fieldValueID);
            publishEvent(session, "FieldValueInfo", 142, longProps,
                    "CFieldValue " + fieldValueID + " has been deleted");
		} catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("CFieldValue could not be deleted", ex);
		}
    }

    /**
     * create a new Assignment for the given field value.
     * @param fv CFieldValue
     * @param session session, only used to forward
     * @throws DatabaseException
     */
    private void insertAssignment(CFieldValue fv, String session) throws DatabaseException {
        // A new CAssignmentHandler sharing this handler's session manager, database and logger is
        // built on each call; its DatabaseException propagates to the calling method, which wraps
        // it in a RemoteException.
        CAssignmentHandler handler = new CAssignmentHandler(sessionMgr, database, logger);

        handler.insertAssignment(fv, session);
    }
}
