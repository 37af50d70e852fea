/*
 * A bean for one object of a modelled project, holding a name, a description and the ID of its
 * class. The text starts empty and the ID starts at 0.
 */
package coined.server.model;

public class CObject extends ModelItem {

	private String name = "";
	private String description = "";
	private long classID = 0;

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

	public long getClassID() {
		return classID;
	}

	public void setClassID(long classID) {
		this.classID = classID;
	}
}
