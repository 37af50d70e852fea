/*
 * A bean for one chat message: its text, a user ID, an object ID and a project ID, and its
 * creation time as a long. The text starts empty and every number starts at 0 until it is set by
 * the caller or filled in by the server.
 */
package coined.server.model;

public class ChatMsg extends ModelItem {

	private String text = "";
	private long userID = 0;
	private long objID = 0;
	private long projectID = 0;
	private long creationTime = 0;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getUserID() {
		return userID;
	}

	public void setUserID(long userID) {
		this.userID = userID;
	}

	public long getObjID() {
		return objID;
	}

	public void setObjID(long objID) {
		this.objID = objID;
	}

	public long getProjectID() {
		return projectID;
	}

	public void setProjectID(long projectID) {
		this.projectID = projectID;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}
}
