/*
 * Creates and lists projects, reads and sets a project's status and active object through the
 * server-wide ProjectWatcher, and records which project a session is working in. Creating a
 * project also stores an "Actor" class and a "theActor" object in it and saves that object's ID on
 * the project, deleting the inserted rows if a step fails. Opening a project links the user to it
 * in the database and switches the session's current project. The change is then announced on the
 * global ClientInfo channel and, for a first visit, on the new project's UserInfo channel.
 */
package coined.server.businesshandler;

import coined.server.ServerContext;
import coined.server.businesslogic.ClientInfo;
import coined.server.businesslogic.ProjectWatcher;
import coined.server.businesslogic.SessionManager;
import coined.server.database.CClassMapper;
import coined.server.database.CObjectMapper;
import coined.server.database.Database;
import coined.server.database.ProjectMapper;
import coined.server.database.UserToProjectMapper;
import coined.server.exceptions.DatabaseException;
import coined.server.model.CClass;
import coined.server.model.CObject;
import coined.server.model.Project;
import coined.server.model.ProjectStatus;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class ProjectHandler extends Handler {
	
	public ProjectHandler(SessionManager sessionMgr, Database database,
			Logger logger) {
		super(sessionMgr, database, logger);
	}

	/**
     * Creates a new Project
     * @throws RemoteException 
     */
    public Project createProject(String session, Project project) throws RemoteException {
    	throwExceptionIfSessionInvalid(session);
    	ProjectMapper projectMapper = new ProjectMapper(getDatabase());
		try {
			// The project's ID is read after insert; with an ID of 0 or below, the actor setup is
			// skipped and the project is returned as it is.
			projectMapper.insert(project);
			// fetch the id from the project
			long projectID = project.getID();
			if (projectID > 0) {
				/**
				 * Already create the ActorClass and ActorObj, so that we can send immediate messages
				 */
				CClassMapper classMapper = new CClassMapper(getDatabase());
				CClass actorClass = new CClass();
				actorClass.setDescription("Class for bootstrap object");
				actorClass.setName("Actor");
				actorClass.setProjectID(projectID);
				try {
					// Each step checks the generated ID before going on; a class ID of 0 or below
					// deletes the project and fails the call.
					classMapper.insert(actorClass);
					long classID = actorClass.getID();
					if(classID > 0) {
						CObject actorObj = new CObject();
						actorObj.setName("theActor");
						actorObj.setDescription("Bootstrap Object for sending initial Messages");
						actorObj.setClassID(classID);
						CObjectMapper objMapper = new CObjectMapper(getDatabase());
						try {
							// store the actor object of the new created project
							objMapper.insert(actorObj);
							// An actor object without a positive ID does not raise an error; the
							// project is kept without an actor object ID.
							if (actorObj.getID() > 0) {
								project.setActorObjID(actorObj.getID());
								projectMapper.update(project);
							}
						} catch (Exception e) {
							// A failed object insert or project update removes the class and the
							// project. The DatabaseException thrown here passes through the
							// enclosing catch, which also calls projectMapper.delete before the
							// call fails.
							classMapper.delete(classID);
							projectMapper.delete(projectID);
							throw new DatabaseException();
						}
					} else {
						projectMapper.delete(projectID);
						throw new DatabaseException();
					}
				} catch (Exception e) {
					projectMapper.delete(projectID);
					throw new DatabaseException();
				}

			}
		} catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("Project could not be created.", ex);
		}
        // The same Project instance is returned, now carrying its ID and, when set, its actor
        // object ID.
        return project;
    }

    /**
     * gets the Project with ID.
     * @throws RemoteException 
     */
    public Project getProjectByID(String session, long projectID)  throws RemoteException{
    	throwExceptionIfSessionInvalid(session);
    	ProjectMapper mapper = new ProjectMapper(getDatabase());
        Project project = null;
        try {
			project = mapper.findByID(projectID);
        } catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("Project not found.", ex);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RemoteException("Unkown error.", ex);
		}
        return project;
	}

    /** get Projects, that are visible to the user
     * @throws RemoteException 
     */
	public Project[] getProjects(String session) throws RemoteException {
		throwExceptionIfSessionInvalid(session);
        List<Project> cProjectList = null;
        ProjectMapper mapper = new ProjectMapper(getDatabase());
		try {
			// getProjects takes no user or session argument, so every valid session receives the
			// same list from the mapper.
			cProjectList = mapper.getProjects();
		} catch (DatabaseException ex) {
			ex.printStackTrace();
			throw new RemoteException("Projects could not be determined.", ex);
		}
		return cProjectList != null ? cProjectList.toArray(new Project[0]) : new Project[0];
	}
	
	/**
	 * fetch the Status of a Project
	 * @param session
	 * @param projectID
	 * @throws RemoteException 
	 */
	public ProjectStatus getProjectStatus(String session, long projectID) throws RemoteException {
		throwExceptionIfSessionInvalid(session);
		// Status comes from the in-memory ProjectWatcher, not from the database.
		ProjectWatcher pw = ServerContext.getInstance().getProjectWatcher();
		return pw.getProjectStatus(projectID);
	}
	
	/**
	 * @param session
	 * @param projectID
	 * @return the ID of the active object of the project
	 * @throws RemoteException
	 */
	public long getActiveObject(String session, long projectID) throws RemoteException {
		throwExceptionIfSessionInvalid(session);
		ProjectWatcher pw = ServerContext.getInstance().getProjectWatcher();
		return pw.getActiveObject(projectID);
	}
	
	/**
	 * sets the active object of the project and publishes it
	 * @param session
	 * @param projectID
	 * @param objectID
	 * @throws RemoteException
	 */
	public void setActiveObject(String session, long projectID, long objectID) throws RemoteException {
		throwExceptionIfSessionInvalid(session);
		long userID = getSessionMgr().getUserID(session);
		ProjectWatcher pw = ServerContext.getInstance().getProjectWatcher();
		// Unlike publishEvent, the channel is built from the projectID argument, so the type 83
		// event reaches that project even if it is not the caller's current project; no check for
		// a positive ID is made.
		pw.setActiveObject(projectID, objectID);
		HashMap<String, Long> longProps = new HashMap<String, Long>();
        longProps.put("userID", userID);
        longProps.put("id", objectID);
        getChannelMgr().publishEvent(String.format("%d#%s", projectID, "ObjectInfo"), 83, longProps,
                "CObject " + objectID + " has been set active");
	}
	
	public void doUserOpenedProject(String session, long projectID) throws RemoteException {
		throwExceptionIfSessionInvalid(session);
		ClientInfo ci = getSessionMgr().getClientInfo(session);
		long prevProjectID = ci.getCurrentProjectID();
		long userID = ci.getUserID();
		boolean entryCreated = false;
		// Nothing happens for a user ID of 0 or below or when the same project is opened again. A
		// projectID of 0 or below means leaving a project: no database entry is made, but the
		// current project still changes and ClientInfo is still updated.
		if (userID > 0 && prevProjectID != projectID) {
			if (projectID > 0) {
				UserToProjectMapper mapper = new UserToProjectMapper(getDatabase());
				try {
					// insertUserProjectEntry reports whether a new user-project relation was
					// created; only then is the UserInfo event sent, so repeat visits publish no
					// UserInfo event.
					entryCreated = mapper.insertUserProjectEntry(userID, projectID);
				} catch (DatabaseException ex) {
					ex.printStackTrace();
					throw new RemoteException("Could not relate User to Project.", ex);
				} catch (Exception ex) {
					ex.printStackTrace();
					throw new RemoteException("Unkown error.", ex);
				}
			}
			// The current project must be set before sendUpdateToProjectInfo, because publishEvent
			// picks its channel from it. For example, switching from 3 to 5 sends UserInfo on
			// "5#UserInfo", then a ClientInfo event with projectID 5 and prevProjectID 3.
			ci.setCurrentProjectID(projectID);
			/**
			 *  send update only, if the userID<>projectID relation has been created
			 */
			if (entryCreated) {
				sendUpdateToProjectInfo(session, projectID, userID);
			}
			/**
			 * Update ClientInfo-channel
			 */
			sendUpdateToClientInfo(projectID, prevProjectID, userID);
		}
	}

	/**
	 * Publishes type 5 on the global ClientInfo channel rather than a project channel, so
	 * subscribers outside the project also see the switch; id and projectID both hold the new
	 * project.
	 */
	private void sendUpdateToClientInfo(long projectID, long prevProjectID,
			long userID) {
		HashMap<String, Long> longProps = new HashMap<String, Long>();
		longProps.put("userID", userID);
		longProps.put("id", projectID);
		longProps.put("projectID", projectID);
		longProps.put("prevProjectID", prevProjectID);
		getChannelMgr().publishEvent(
				"ClientInfo",
				5, longProps,
				"User " + userID //$NON-NLS-1$
						+ " switched from project "
						+ prevProjectID + " to "
						+ projectID);
	}

	/**
	 * Sends type 20 on the UserInfo channel of the session's current project, using the user's ID
	 * as id.
	 */
	private void sendUpdateToProjectInfo(String session, long projectID, long userID) {
		HashMap<String, Long> longProps = new HashMap<String, Long>();
		longProps.put("userID", userID);
		longProps.put("id", userID);
		publishEvent(session, "UserInfo", 20, longProps,
				"User " + userID + " has been created");
	}
    
}
