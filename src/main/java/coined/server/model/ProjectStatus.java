package coined.server.model;

/**
 * The state of a project that is only held in memory, such as its active object.
 */
public class ProjectStatus {

	private long projectID = 0;
	private long activeObject = -1L;

	public ProjectStatus() {
	}

	public ProjectStatus(long projectID) {
		this.projectID = projectID;
	}

	public long getProjectID() {
		return projectID;
	}

	public void setProjectID(long projectID) {
		this.projectID = projectID;
	}

	public long getActiveObject() {
		return activeObject;
	}

	public void setActiveObject(long activeObject) {
		this.activeObject = activeObject;
	}
}
