/*
 * A bean for one user account: nickname and real names, a comment, an email address, a password,
 * an image as raw bytes, and three times kept as longs. The text starts empty and the image starts
 * at null. The tests register a user by sending this bean to createUser and log in with its
 * nickname and password.
 */
package coined.server.model;

public class User extends ModelItem {

	private String nickName = "";
	private String firstName = "";
	private String lastName = "";
	private String comment = "";
	private String email = "";
	private String password = "";
	/**
	 * Null until set. The array itself is shared with the caller, not copied.
	 */
	private byte[] image = null;
	private long creationTime = 0;
	private long lastModified = 0;
	/**
	 * Stays 0 until a logon time is stored. HandlerIT waits for it to turn positive after the
	 * session sweep has logged an idle user out.
	 */
	private long lastLogon = 0;

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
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

	public long getLastLogon() {
		return lastLogon;
	}

	public void setLastLogon(long lastLogon) {
		this.lastLogon = lastLogon;
	}
}
