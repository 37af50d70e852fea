/*
 * A bean that ties an object ID to integer x and y diagram coordinates. The no-argument
 * constructor leaves all three at 0 for bean deserialization, and the other constructor sets them
 * at once.
 */
package coined.server.model;

/**
 * The location of an object in the diagram.
 */
public class Position {

	private long objID = 0;
	private int x = 0;
	private int y = 0;

	public Position() {
	}

	public Position(long objID, int x, int y) {
		this.objID = objID;
		this.x = x;
		this.y = y;
	}

	public long getObjID() {
		return objID;
	}

	public void setObjID(long objID) {
		this.objID = objID;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}
}
