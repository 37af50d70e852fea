/*
 * Remote-facing entry point that exposes the server's operations as public methods, each taking a
 * session string first except loginUser. Each call writes an info log line with the session and a
 * label, builds a fresh business handler and forwards its arguments, returning whatever the
 * handler returns. Instances hold no fields. All shared state (session manager, database and
 * logger) is read from the ServerContext singleton on every call, so every handler in every
 * request works against the same objects. Nothing is caught here, so any RemoteException a handler
 * throws reaches the remote caller unchanged.
 */
package coined.server.transport;

import coined.server.ServerContext;
import coined.server.businesshandler.CAssignmentHandler;
import coined.server.businesshandler.CClassHandler;
import coined.server.businesshandler.CMessageHandler;
import coined.server.businesshandler.CObjectHandler;
import coined.server.businesshandler.ChatMsgHandler;
import coined.server.businesshandler.PositionHandler;
import coined.server.businesshandler.ProjectHandler;
import coined.server.businesshandler.SessionHandler;
import coined.server.businesshandler.UserHandler;
import coined.server.businesslogic.SessionManager;
import coined.server.database.Database;
import coined.server.model.CAssignment;
import coined.server.model.CClass;
import coined.server.model.CField;
import coined.server.model.CFieldValue;
import coined.server.model.CMessage;
import coined.server.model.CMethod;
import coined.server.model.CMethodParam;
import coined.server.model.CObject;
import coined.server.model.ChatMsg;
import coined.server.model.MsgParam;
import coined.server.model.Position;
import coined.server.model.Project;
import coined.server.model.ProjectStatus;
import coined.server.model.User;
import coined.server.model.UserStatus;

import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class COINED {

	/**
	 * Read from the ServerContext singleton on each call rather than cached, so each request uses
	 * whatever session manager the context holds at that moment.
	 */
	private static SessionManager getSessionManager() {
		return ServerContext.getInstance().getSessionMgr();
	}

	private static Database getDatabase() {
		return ServerContext.getInstance().getDatabase();
	}

	private static Logger getLogger() {
		return ServerContext.getInstance().getLogger();
	}

	/**
	 * Formats the current time, then logs it with the session string, the calling thread's ID and
	 * the given label. An example is "<time> [abc123, 17] Call getProjects()". The thread ID
	 * separates log lines from concurrent requests that share a session.
	 */
	private static void logInfo(String session, String methodName) {
		Date now = Calendar.getInstance().getTime();
		// Uses short style for the date and long style for the time. A new DateFormat is built on
		// each call, and because DateFormat is not thread-safe, this instance is never shared
		// between request threads.
		DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
		Logger logger = ServerContext.getInstance().getLogger();
		logger.info(String.format("%s [%s, %d] Call %s()", formatter.format(now), session, Thread.currentThread()
				.getId(), methodName));
	}

	/**
	 * Each handler factory below constructs a new handler per request from the same three context
	 * objects. Anything a handler must remember between calls therefore has to live in the session
	 * manager or the database.
	 */
	private static SessionHandler getSessionHandler() {
		return new SessionHandler(getSessionManager(), getDatabase(), getLogger());
	}

	private static UserHandler getUserHandler() {
		return new UserHandler(getSessionManager(), getDatabase(), getLogger());
	}

	private static ProjectHandler getProjectHandler() {
		return new ProjectHandler(getSessionManager(), getDatabase(), getLogger());
	}

	private static CClassHandler getClassHandler() {
		return new CClassHandler(getSessionManager(), getDatabase(), getLogger());
	}

	private static CObjectHandler getObjectHandler() {
		return new CObjectHandler(getSessionManager(), getDatabase(), getLogger());
	}

	private static CMessageHandler getMsgHandler() {
		return new CMessageHandler(getSessionManager(), getDatabase(), getLogger());
	}

	private static ChatMsgHandler getChatHandler() {
		return new ChatMsgHandler(getSessionManager(), getDatabase(), getLogger());
	}

	private static CAssignmentHandler getCAssignmentHandler() {
		return new CAssignmentHandler(getSessionManager(), getDatabase(), getLogger());
	}

	private static PositionHandler getPositionHandler() {
		return new PositionHandler(getSessionManager(), getDatabase(), getLogger());
	}

	/*
	 * Methods
	 */
	public String loginUser(String nickname, String password) throws RemoteException {
		// Logged with an empty session string, since this is the only method that receives no
		// session argument.
		logInfo("", "loginUser");
		return getSessionHandler().loginUser(nickname, password);
	}

	public void logoutUser(String session) throws RemoteException {
		logInfo(session, "logoutUser");
		getSessionHandler().logoutUser(session);
	}

	/**
	 * The only method here that writes no log line, so keep-alive traffic leaves no trace in the
	 * info log.
	 */
	public void keepAlive(String session) throws RemoteException {
		getSessionHandler().keepAlive(session);
	}

	public void createUser(String session, User user) throws RemoteException {
		logInfo(session, "createUser");
		getUserHandler().createUser(session, user);
	}

	public void updateUser(String session, User user) throws RemoteException {
		logInfo(session, "updateUser");
		getUserHandler().updateUser(session, user);
	}

	public User getUserByID(String session, long userID) throws RemoteException {
		logInfo(session, "getUserByID");
		return getUserHandler().getUserByID(session, userID);
	}

	public User getUserByNickname(String session, String nickname) throws RemoteException {
		logInfo(session, "getUserByNickName");
		return getUserHandler().getUserByNickname(session, nickname);
	}

	public Project createProject(String session, Project project) throws RemoteException {
		logInfo(session, "createProject");
		return getProjectHandler().createProject(session, project);
	}

	public Project getProjectByID(String session, long projectID) throws RemoteException {
		logInfo(session, "getProjectByID");
		return getProjectHandler().getProjectByID(session, projectID);
	}

	public Project[] getProjects(String session) throws RemoteException {
		logInfo(session, "getProjects");
		return getProjectHandler().getProjects(session);
	}

	/**
	 * Member lookup goes to UserHandler.getUserByProject, not ProjectHandler. The result is the
	 * User array that handler returns.
	 */
	public User[] getProjectMembers(String session, long projectID) throws RemoteException {
		logInfo(session, "getProjectMembers");
		return getUserHandler().getUserByProject(session, projectID);
	}

	public void doUserOpenedProject(String session, long projectID) throws RemoteException {
		logInfo(session, "doUserOpenedProject");
		getProjectHandler().doUserOpenedProject(session, projectID);
	}

	/**
	 * Per-user status for a project also comes from UserHandler, not ProjectHandler.
	 */
	public UserStatus[] getUserStatiByProject(String session, long projectID) throws RemoteException {
		logInfo(session, "getUserStatiByProject");
		return getUserHandler().getUserStatiByProject(session, projectID);
	}

	/**
	 * The remote name is spelled getCClasssByProject, while the handler method it calls is
	 * getCClassesByProject. Remote callers must use the spelling shown here.
	 */
	public CClass[] getCClasssByProject(String session, long projectID) throws RemoteException {
		logInfo(session, "getCClasssByProject");
		return getClassHandler().getCClassesByProject(session, projectID);
	}

	/**
	 * The roleID argument is passed on as the ID of the class to fetch.
	 */
	public CClass getCClassByID(String session, long roleID) throws RemoteException {
		logInfo(session, "getCClassByID");
		return getClassHandler().getCClassByID(session, roleID);
	}

	public CMethod getCMethodByID(String session, long methodID) throws RemoteException {
		logInfo(session, "getCMethodByID");
		return getClassHandler().getCMethodByID(session, methodID);
	}

	public CMethodParam getCMethodParamByID(String session, long paramID) throws RemoteException {
		logInfo(session, "getCMethodParamByID");
		return getClassHandler().getCMethodParamByID(session, paramID);
	}

	public CField getCFieldByID(String session, long fieldID) throws RemoteException {
		logInfo(session, "getCFieldByID");
		return getClassHandler().getCFieldByID(session, fieldID);
	}

	public CMethod[] getCMethodsByClass(String session, long classID) throws RemoteException {
		logInfo(session, "getCMethodByClass");
		return getClassHandler().getCMethodsByClass(session, classID);
	}

	/**
	 * The remote name is getMethodParamsByMethod, and it forwards to
	 * CClassHandler.getCMethodParamsByMethod with the method's ID.
	 */
	public CMethodParam[] getMethodParamsByMethod(String session, long methodID) throws RemoteException {
		logInfo(session, "getCMethodParamaByMethod");
		return getClassHandler().getCMethodParamsByMethod(session, methodID);
	}

	/**
	 * Create methods return the long produced by the handler, while update and delete methods
	 * return nothing. For updates and deletes, an exception is the only sign a caller gets that
	 * something failed.
	 */
	public long createCClass(String session, CClass cClass) throws RemoteException {
		logInfo(session, "createCClass");
		return getClassHandler().createCClass(session, cClass);
	}

	public void updateCClass(String session, CClass role) throws RemoteException {
		logInfo(session, "updateCClass");
		getClassHandler().updateCClass(session, role);
	}

	public void deleteCClass(String session, long roleID) throws RemoteException {
		logInfo(session, "deleteClass");
		getClassHandler().deleteCClass(session, roleID);
	}

	/**
	 * Objects go to CObjectHandler, while classes and their fields, methods and parameters go to
	 * CClassHandler.
	 */
	public long createCObject(String session, CObject obj) throws RemoteException {
		logInfo(session, "createCClass");
		return getObjectHandler().createCObject(session, obj);
	}

	public void updateCObject(String session, CObject obj) throws RemoteException {
		logInfo(session, "updateObject");
		getObjectHandler().updateCObject(session, obj);
	}

	public void deleteCObject(String session, long objID) throws RemoteException {
		logInfo(session, "deleteClass");
		getObjectHandler().deleteCObject(session, objID);
	}

	public long createCField(String session, CField field) throws RemoteException {
		logInfo(session, "createCField");
		return getClassHandler().createCField(session, field);
	}

	public long createCMethod(String session, CMethod method) throws RemoteException {
		logInfo(session, "createCMethod");
		return getClassHandler().createCMethod(session, method);
	}

	public long createCMethodParam(String session, CMethodParam param) throws RemoteException {
		logInfo(session, "createCMethodParam");
		return getClassHandler().createCMethodParam(session, param);
	}

	public void updateCField(String session, CField resp) throws RemoteException {
		logInfo(session, "updateField");
		getClassHandler().updateCField(session, resp);
	}

	public void updateCMethod(String session, CMethod method) throws RemoteException {
		logInfo(session, "updateMethod");
		getClassHandler().updateCMethod(session, method);
	}

	public void updateCMethodParam(String session, CMethodParam param) throws RemoteException {
		logInfo(session, "updateMethod");
		getClassHandler().updateCMethodParam(session, param);
	}

	/**
	 * Forwards to CClassHandler.deleteField, which takes the field's ID.
	 */
	public void deleteCField(String session, long respID) throws RemoteException {
		logInfo(session, "deleteCField");
		getClassHandler().deleteField(session, respID);
	}

	/**
	 * Field values are handled by CObjectHandler, whereas the field definitions above are handled
	 * by CClassHandler.
	 */
	public long createFieldValue(String session, CFieldValue resp) throws RemoteException {
		logInfo(session, "createFieldValue");
		return getObjectHandler().createFieldValue(session, resp);
	}

	public void updateCFieldValue(String session, CFieldValue resp) throws RemoteException {
		logInfo(session, "updateFieldValue");
		getObjectHandler().updateFieldValue(session, resp);
	}

	public void deleteCFieldValue(String session, long respID) throws RemoteException {
		logInfo(session, "deleteFieldValue");
		getObjectHandler().deleteFieldValue(session, respID);
	}

	public CField[] getCFieldsByClass(String session, long classID) throws RemoteException {
		logInfo(session, "getFieldsByClass");
		return getClassHandler().getFieldsByClass(session, classID);
	}

	public CObject[] getCObjectsByProject(String session, long projectID) throws RemoteException {
		logInfo(session, "getObjectsByProject");
		return getObjectHandler().getCObjectsByProject(session, projectID);
	}

	public CObject getCObjectByID(String session, long objectID) throws RemoteException {
		logInfo(session, "getObjectByID");
		return getObjectHandler().getCObjectByID(session, objectID);
	}

	/**
	 * The objID argument selects the object whose field values are returned as an array.
	 */
	public CFieldValue[] getCFieldValues(String session, long objID) throws RemoteException {
		logInfo(session, "getFieldValues");
		return getObjectHandler().getFieldValues(session, objID);
	}

	/**
	 * The active object is stored and read through ProjectHandler, keyed by project ID.
	 * getActiveObject below returns it as a long.
	 */
	public void setActiveObject(String session, long projectID, long objectID) throws RemoteException {
		logInfo(session, "setActiveObject");
		getProjectHandler().setActiveObject(session, projectID, objectID);
	}

	public long getActiveObject(String session, long projectID) throws RemoteException {
		logInfo(session, "getActiveObject");
		return getProjectHandler().getActiveObject(session, projectID);
	}

	/**
	 * Project status also comes from ProjectHandler, keyed by project ID.
	 */
	public ProjectStatus getProjectStatus(String session, long projectID) throws RemoteException {
		logInfo(session, "getProjectStatus");
		return getProjectHandler().getProjectStatus(session, projectID);
	}

	public CMessage[] getMessagesByProject(String session, long projectID) throws RemoteException {
		logInfo(session, "getMessagesByProject");
		return getMsgHandler().getCMessagesByProject(session, projectID);
	}

	public long createMessage(String session, CMessage msg) throws RemoteException {
		logInfo(session, "createMessage");
		return getMsgHandler().createCMessage(session, msg);
	}

	/**
	 * Forwards to CMessageHandler.deleteOMessage. getMessageByID below likewise uses
	 * getOMessageByID.
	 */
	public void deleteMessage(String session, long id) throws RemoteException {
		logInfo(session, "deleteMessage");
		getMsgHandler().deleteOMessage(session, id);
	}

	public CMessage getMessageByID(String session, long msgID) throws RemoteException {
		logInfo(session, "getMessagesByProject");
		return getMsgHandler().getOMessageByID(session, msgID);
	}

	/**
	 * Message parameters are created, updated and deleted through the same CMessageHandler as the
	 * messages themselves.
	 */
	public long createMsgParam(String session, MsgParam msg) throws RemoteException {
		logInfo(session, "createMsgParam");
		return getMsgHandler().createMsgParam(session, msg);
	}

	public void updateMsgParam(String session, MsgParam msg) throws RemoteException {
		logInfo(session, "updateMsgParam");
		getMsgHandler().updateMsgParam(session, msg);
	}

	public void deleteMsgParam(String session, long id) throws RemoteException {
		logInfo(session, "deleteMsgParam");
		getMsgHandler().deleteMsgParam(session, id);
	}

	/**
	 * Takes a message ID and returns that message's parameters as an array. getMsgParamByID at the
	 * end fetches a single parameter by its own ID instead.
	 */
	public MsgParam[] getParamsByID(String session, long msgID) throws RemoteException {
		logInfo(session, "getMsgParamsByID");
		return getMsgHandler().getParamsByID(session, msgID);
	}

	/**
	 * Chat messages use their own ChatMsgHandler, separate from CMessageHandler.
	 */
	public ChatMsg[] getChatByProject(String session, long projectID) throws RemoteException {
		logInfo(session, "getChatMsgByProjID");
		return getChatHandler().getChatMsgsByProject(session, projectID);
	}

	/**
	 * Unlike the other create methods, this one returns nothing to the caller.
	 */
	public void createChatMsg(String session, ChatMsg cMsg) throws RemoteException {
		logInfo(session, "createChatMsg");
		getChatHandler().createChatMsg(session, cMsg);
	}

	public CAssignment getCAssignmentByID(String session, long id) throws RemoteException {
		logInfo(session, "getCAssignmentByID");
		return getCAssignmentHandler().getCAssignmentByID(session, id);
	}

	/**
	 * Assignment lookups are read-only here, and the three queries go by assignment ID, project ID
	 * or time range.
	 */
	public CAssignment[] getCAssignmentByProject(String session, long projectID)
			throws RemoteException {
		logInfo(session, "getCAssignmentByProjectID");
		return getCAssignmentHandler().getCAssignmentsByProject(session, projectID);
	}

	/**
	 * Both bounds are passed as longs in the order after, then before. Their unit and whether they
	 * are inclusive are decided by CAssignmentHandler.
	 */
	public CAssignment[] getCAssignmentByTime(String session, long after, long before)
			throws RemoteException {
		logInfo(session, "getCAssignmentByTimeID");
		return getCAssignmentHandler().getCAssignmentsByTime(session, after, before);
	}

	/**
	 * The argument order flips here, because PositionHandler.updatePositions takes the positions
	 * array first and the session second.
	 */
	public void updatePositions(String session, Position[] positions) throws RemoteException {
		logInfo(session, "updatePositions");
		getPositionHandler().updatePositions(positions, session);
	}

	/**
	 * Takes no project ID, so the handler receives nothing but the session from which to pick the
	 * positions it returns.
	 */
	public Position[] getPositionsByProject(String session) throws RemoteException {
		logInfo(session, "getPositionsByProject");
		return getPositionHandler().getPositionsByProject(session);
	}

	/**
	 * Fetches one message parameter by its own ID through CMessageHandler.getParamByID.
	 */
	public MsgParam getMsgParamByID(String session, long msgParamID) throws RemoteException {
		logInfo(session, "getMsgParamByID");
		return getMsgHandler().getParamByID(session, msgParamID);
	}
}
