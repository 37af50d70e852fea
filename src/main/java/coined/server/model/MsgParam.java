/*
 * A bean for one parameter value of a message. It has a name, a value, the IDs of a message and of
 * a method parameter, a type ID and a local flag. Unlike name, which starts as empty text, value
 * starts as null, so a parameter that was never set can be told apart from one set to empty text.
 */
package coined.server.model;

/**
 * A parameter of a message. lastAssignmentSrc and lastAssignmentSrcKind are set by the client and
 * name where the value came from; they are recorded in the assignment history.
 */
public class MsgParam extends ModelItem {

	private String name = "";
	private String value = null;
	/**
	 * msgID and methodParamID hold IDs of other items. Both stay 0 until set, so 0 here means no
	 * link was given.
	 */
	private long msgID = 0;
	private long methodParamID = 0;
	private long type = 0;
	private boolean local = false;
	private long lastAssignmentSrc = 0;
	private int lastAssignmentSrcKind = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public long getMsgID() {
		return msgID;
	}

	public void setMsgID(long msgID) {
		this.msgID = msgID;
	}

	public long getMethodParamID() {
		return methodParamID;
	}

	public void setMethodParamID(long methodParamID) {
		this.methodParamID = methodParamID;
	}

	public long getType() {
		return type;
	}

	public void setType(long type) {
		this.type = type;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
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
