/*
 * A bean for one method of a modelled class: its name and description, the ID of the class it
 * belongs to and the ID of its return type. The text starts empty and the IDs start at 0.
 */
package coined.server.model;

public class CMethod extends ModelItem {

	private String name = "";
	private String description = "";
	private long parentClass = 0;
	/**
	 * ClassIT sets this to a class ID, the method's own class, and reads it back unchanged.
	 */
	private long retType = 0;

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

	public long getParentClass() {
		return parentClass;
	}

	public void setParentClass(long parentClass) {
		this.parentClass = parentClass;
	}

	public long getRetType() {
		return retType;
	}

	public void setRetType(long retType) {
		this.retType = retType;
	}
}
