package coined.server.model;

/**
 * One entry of the assignment history: a new value written from a source into a destination.
 * Destination kind 1 is a message parameter, 2 a field value.
 */
public class CAssignment extends ModelItem {

	private long timestamp = 0;
	private long destID = 0;
	private int destKind = 0;
	private long srcID = 0;
	private int srcKind = 0;
	private String newValue = null;
	private long projectID = 0;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getDestID() {
		return destID;
	}

	public void setDestID(long destID) {
		this.destID = destID;
	}

	public int getDestKind() {
		return destKind;
	}

	public void setDestKind(int destKind) {
		this.destKind = destKind;
	}

	public long getSrcID() {
		return srcID;
	}

	public void setSrcID(long srcID) {
		this.srcID = srcID;
	}

	public int getSrcKind() {
		return srcKind;
	}

	public void setSrcKind(int srcKind) {
		this.srcKind = srcKind;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	public long getProjectID() {
		return projectID;
	}

	public void setProjectID(long projectID) {
		this.projectID = projectID;
	}
}
