/*
 * A user bean with an online flag and the project the user has open added to it. The copying
 * constructor takes all fields of a User, including its ID. curProject starts at -1 and online at
 * false until they are set.
 */
package coined.server.model;

/**
 * A user together with his online state and the project he has currently opened.
 */
public class UserStatus extends User {

	private long curProject = -1L;
	private boolean online = false;

	public UserStatus() {
	}

	public UserStatus(User user) {
		setNickName(user.getNickName());
		setFirstName(user.getFirstName());
		setLastName(user.getLastName());
		setComment(user.getComment());
		setEmail(user.getEmail());
		setPassword(user.getPassword());
		setImage(user.getImage());
		setCreationTime(user.getCreationTime());
		setLastModified(user.getLastModified());
		setLastLogon(user.getLastLogon());
		// copyFrom copies only the ID, so every other field needs its own setter above.
		copyFrom(user);
	}

	public long getCurProject() {
		return curProject;
	}

	public void setCurProject(long curProject) {
		this.curProject = curProject;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}
}
