/*
 * A bean for one class of a modelled project, carried by the tests' SOAP calls through its getters
 * and setters. Name and description start as empty text rather than null, and both IDs start at 0
 * until set.
 */
package coined.server.model;

public class CClass extends ModelItem {

	private String name = "";
	private String description = "";
	private long projectID = 0;
	private long userID = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getProjectID() {
		return projectID;
	}

	public void setProjectID(long projectID) {
		this.projectID = projectID;
	}

	public long getUserID() {
		return userID;
	}

	public void setUserID(long userID) {
		this.userID = userID;
	}
}
