/*
 * A bean for one project: its name, a comment, an image as raw bytes, creation and modification
 * times as longs, and the ID of its bootstrap object. The tests send a bare Project with only a
 * name to createProject and get back one with its ID and actor object ID filled in.
 */
package coined.server.model;

public class Project extends ModelItem {

	private String name = "";
	private String comment = "";
	/**
	 * Null until set. The getter and setter hand over the array itself, so a caller that changes
	 * it changes the project.
	 */
	private byte[] image = null;
	private long creationTime = 0;
	private long lastModified = 0;
	private long actorObjID = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * The ID of the project's bootstrap object "theActor".
	 */
	public long getActorObjID() {
		return actorObjID;
	}

	public void setActorObjID(long actorObjID) {
		this.actorObjID = actorObjID;
	}
}
