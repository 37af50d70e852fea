/*
 * Mutable model item that describes one field of a class: a name, a description, the ID of the
 * owning class, a type ID and a cardinality code. Both strings start empty, both IDs start at 0
 * and cardinality starts as SINGLE_VALUE. copyFrom overwrites every value here from another
 * instance and then defers to ModelItem, so an existing object can take over another's full state.
 */
package coined.server.model;

public class CField extends ModelItem {
	
	/**
	 * The three cardinality codes. Neither the constructor nor setCardinality checks that a stored
	 * value is one of them, so any int passes through unchanged.
	 */
	public static final int MAP = 3;
	public static final int ARRAY = 2;
	public static final int SINGLE_VALUE = 1;
	
	private String name = "";
	private String description = "";
	private long parentClass = 0;
	private long type = 0;
	private int cardinality = SINGLE_VALUE;
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getParentClass() {
		return parentClass;
	}

	public void setParentClass(long parentClass) {
		this.parentClass = parentClass;
	}
	
	public long getType() {
		return type;
	}

	public void setType(long type) {
		this.type = type;
	}

	/**
	 * Copies name, description, type, cardinality and parent class, then lets ModelItem copy its
	 * own state.
	 */
	public void copyFrom(CField field) {
	   setDescription(field.getDescription());
	   setType(field.getType());
	   setCardinality(field.getCardinality());
	   setParentClass(field.getParentClass());
	   setName(field.getName());
	   super.copyFrom(field);
    };

	/**
	 * @return the cardinality
	 */
	public int getCardinality() {
		return cardinality;
	}

	/**
	 * @param cardinality the cardinality to set
	 */
	public void setCardinality(int cardinality) {
		this.cardinality = cardinality;
	}
}
