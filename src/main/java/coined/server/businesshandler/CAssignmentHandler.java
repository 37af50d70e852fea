/*
 * Serves assignment records for a client session through CAssignmentMapper on the shared database:
 * it looks them up by ID, by project, or by a time window in the session's current project, and it
 * records a new assignment built from a model item. The read methods check the session first,
 * print mapper errors and rethrow them as RemoteException. They return arrays, and a null list
 * becomes an empty array. insertAssignment stamps the record with the item's ID, the current time
 * and the project, then copies the source and value from the item's kind.
 */
package coined.server.businesshandler;

import coined.server.businesslogic.ClientInfo;
import coined.server.businesslogic.SessionManager;
import coined.server.database.CAssignmentMapper;
import coined.server.database.Database;
import coined.server.exceptions.DatabaseException;
import coined.server.model.CAssignment;
import coined.server.model.CFieldValue;
import coined.server.model.ModelItem;
import coined.server.model.MsgParam;

import java.rmi.RemoteException;
import java.util.List;

import org.apache.log4j.Logger;

public class CAssignmentHandler extends Handler {

	public CAssignmentHandler(SessionManager sessionMgr, Database database,
			Logger logger) {
		super(sessionMgr, database, logger);
	}
	
	/**
	 * DatabaseException is reported as "not found" and any other exception as an unknown error;
	 * the mapper's result is returned as it is.
	 */
	public CAssignment getCAssignmentByID(String session, long assignmentID) throws RemoteException {
		throwExceptionIfSessionInvalid(session);
		CAssignmentMapper mapper = new CAssignmentMapper(getDatabase());
		CAssignment cAssignment = null;
		try {
			cAssignment = mapper.findByID(assignmentID);
		} catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("CAssignment not found.",ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RemoteException("Unkown error.",ex);
		}
		return cAssignment;
	}
	
	public CAssignment[] getCAssignmentsByProject(String session, long projectID) throws RemoteException {
		throwExceptionIfSessionInvalid(session);
		List<CAssignment> cAssignmentList = null;
		CAssignmentMapper mapper = new CAssignmentMapper(this.getDatabase());
		try {
			cAssignmentList = mapper.getCAssignmentsByProject(projectID);
		} catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("CAssignments couldn't not be determined.",ex);
		}
		// An empty array is never null, so callers can iterate over the result without a check.
		return cAssignmentList!=null ? cAssignmentList.toArray(new CAssignment[0]): new CAssignment[0];
	}
	
	public CAssignment[] getCAssignmentsByTime(String session, long after, long before) throws RemoteException {
		throwExceptionIfSessionInvalid(session);
		// The project is not passed in; it is the current project recorded in the session's client
		// info.
		ClientInfo ci = this.getSessionMgr().getClientInfo(session);
		long projectID = ci.getCurrentProjectID();
		List<CAssignment> cAssignmentList = null;
		CAssignmentMapper mapper = new CAssignmentMapper(this.getDatabase());
		try {
			// The mapper takes after, then before, then the project ID.
			cAssignmentList = mapper.getCAssignmentsByTimestamp(after,before,projectID);
		} catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("CAssignments couldn't not be determined.",ex);
		}
		return cAssignmentList!=null ? cAssignmentList.toArray(new CAssignment[0]): new CAssignment[0];
	}
	
	
	/**
	 * The session is used only to find the current project; mapper failures reach the caller as
	 * DatabaseException.
	 */
	public void insertAssignment(ModelItem item, String session) throws DatabaseException{
		
		ClientInfo ci = this.getSessionMgr().getClientInfo(session);
		long projectID = ci.getCurrentProjectID();
		
		CAssignmentMapper assignmentMapper = new CAssignmentMapper(this.getDatabase());
	
		CAssignment assignment = new CAssignment();
	
		assignment.setDestID(item.getID());
		// Milliseconds since the epoch, the same scale as the after and before bounds used when
		// searching by time.
		assignment.setTimestamp(System.currentTimeMillis());
		assignment.setProjectID(projectID);
		// For example, a CFieldValue gets destination kind 2 and its own value; items of any other
		// type are inserted with no kind, source or value set.
		if (item instanceof CFieldValue){
			CFieldValue fieldValue = (CFieldValue) item;
			// destination kind 2: field value
			assignment.setDestKind(2);
			assignment.setSrcID(fieldValue.getLastAssignmentSrc());
			assignment.setSrcKind(fieldValue.getLastAssignmentSrcKind());
			assignment.setNewValue(fieldValue.getValue());
		} else if (item instanceof MsgParam) {
			MsgParam msgParam = (MsgParam) item;
			// destination kind 1: message parameter
			assignment.setDestKind(1);
			assignment.setSrcID(msgParam.getLastAssignmentSrc());
			assignment.setSrcKind(msgParam.getLastAssignmentSrcKind());
			assignment.setNewValue(msgParam.getValue());
		}
		
		assignmentMapper.insert(assignment);
		
	}
	
}
