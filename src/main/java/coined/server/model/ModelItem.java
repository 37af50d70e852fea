package coined.server.model;

/**
 * Base of all model items that are stored with an ID.
 */
public class ModelItem {

	private long id = 0;

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	/**
	 * Copies the ID of the given item.
	 */
	public void copyFrom(ModelItem item) {
		setID(item.getID());
	}
}
