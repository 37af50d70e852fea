package coined.server.model;

/**
 * The value of one field of one object. For map fields the key tells the entries apart.
 * lastAssignmentSrc and lastAssignmentSrcKind are set by the client and name where the value came
 * from; they are recorded in the assignment history.
 */
public class CFieldValue extends ModelItem {

	private String value = null;
	private String key = null;
	private long parentObj = 0;
	private long fieldID = 0;
	private long lastAssignmentSrc = 0;
	private int lastAssignmentSrcKind = 0;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public long getParentObj() {
		return parentObj;
	}

	public void setParentObj(long parentObj) {
		this.parentObj = parentObj;
	}

	public long getFieldID() {
		return fieldID;
	}

	public void setFieldID(long fieldID) {
		this.fieldID = fieldID;
	}

	public long getLastAssignmentSrc() {
		return lastAssignmentSrc;
	}

	public void setLastAssignmentSrc(long lastAssignmentSrc) {
		this.lastAssignmentSrc = lastAssignmentSrc;
	}

	public int getLastAssignmentSrcKind() {
		return lastAssignmentSrcKind;
	}

	public void setLastAssignmentSrcKind(int lastAssignmentSrcKind) {
		this.lastAssignmentSrcKind = lastAssignmentSrcKind;
	}
}
