/*
 * Keeps a ProjectStatus per project ID in memory, creating one on first access through
 * getProjectStatus or setActiveObject.
 */
package coined.server.businesslogic;

import coined.server.model.ProjectStatus;

import java.util.HashMap;

/**
 * Provide access to each project's status, such as its active object.
 */
public class ProjectWatcher {
    private HashMap<Long, ProjectStatus> projectStatus = new HashMap();
    
    public void setActiveObject(long projectID, long objectID) {
        getProjectStatus(projectID).setActiveObject(objectID);
    }
    
    public long getActiveObject(long projectID) {
        // Returns -1 for a project never seen, without creating a status for it.
        if(!projectStatus.containsKey(projectID)) return -1L;
        
        return projectStatus.get(projectID).getActiveObject();
    }
    
    public ProjectStatus getProjectStatus(long projectID) {
        ProjectStatus ps = projectStatus.get(projectID);
        // Creates and stores a status on first request, so this never returns null.
        if (ps == null) {
            initProjectStatus(projectID);
        }
        return projectStatus.get(projectID);
    }
    
    private void initProjectStatus(long projectID) {
        ProjectStatus ps = new ProjectStatus(projectID);
        
        this.projectStatus.put(projectID, ps);
    }
}
