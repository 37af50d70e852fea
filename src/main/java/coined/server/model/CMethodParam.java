/*
 * A bean for one parameter of a modelled method: name, description, the ID of the method it
 * belongs to and the ID of its type. The text starts empty and the IDs start at 0.
 */
package coined.server.model;

public class CMethodParam extends ModelItem {

	private String name = "";
	private String description = "";
	private long parentMethod = 0;
	/**
	 * ClassIT sets this to a class ID and expects it to survive an update of the description.
	 */
	private long type = 0;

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

	public long getParentMethod() {
		return parentMethod;
	}

	public void setParentMethod(long parentMethod) {
		this.parentMethod = parentMethod;
	}

	public long getType() {
		return type;
	}

	public void setType(long type) {
		this.type = type;
	}
}
