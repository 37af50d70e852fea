/*
 * A bean for one message between two objects. It holds the source and destination object IDs, the
 * ID of the called method, time and linking IDs, and its parameters as MsgParam beans. All IDs
 * start at 0 and the parameter array at null, so code that reads a message must cope with one
 * whose parameters were never set.
 */
package coined.server.model;

/**
 * A message from a source object to a destination object that calls a method, with its
 * parameters.
 */
public class CMessage extends ModelItem {

	private long srcID = 0;
	private long destID = 0;
	private long method = 0;
	private long creationTime = 0;
	private long responseTo = 0;
	/**
	 * HandlerIT stores a message through CMessageMapper with this left at 0 and reads it back
	 * through getOMessagesByIDs with 1, so the value is filled in on the server side.
	 */
	private long count = 0;
	private long parentID = 0;
	private long destSrcID = 0;
	private int destSrcKind = 0;
	/**
	 * Null rather than an empty array until set; setParams keeps the given array itself, so later
	 * changes to that array show through here.
	 */
	private MsgParam[] params = null;

	public long getSrcID() {
		return srcID;
	}

	public void setSrcID(long srcID) {
		this.srcID = srcID;
	}

	public long getDestID() {
		return destID;
	}

	public void setDestID(long destID) {
		this.destID = destID;
	}

	public long getMethod() {
		return method;
	}

	public void setMethod(long method) {
		this.method = method;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public long getResponseTo() {
		return responseTo;
	}

	public void setResponseTo(long responseTo) {
		this.responseTo = responseTo;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public long getParentID() {
		return parentID;
	}

	public void setParentID(long parentID) {
		this.parentID = parentID;
	}

	public long getDestSrcID() {
		return destSrcID;
	}

	public void setDestSrcID(long destSrcID) {
		this.destSrcID = destSrcID;
	}

	public int getDestSrcKind() {
		return destSrcKind;
	}

	public void setDestSrcKind(int destSrcKind) {
		this.destSrcKind = destSrcKind;
	}

	public MsgParam[] getParams() {
		return params;
	}

	public void setParams(MsgParam[] params) {
		this.params = params;
	}
}
