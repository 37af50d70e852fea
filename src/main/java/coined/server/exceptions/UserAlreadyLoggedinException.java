/*
 * RemoteException whose message embeds the numeric user ID through String.format, e.g. "User
 * (userID=42) already logged on."
 */
package coined.server.exceptions;

import java.rmi.RemoteException;

public class UserAlreadyLoggedinException extends RemoteException {

	private static final long serialVersionUID = 1L;

	public UserAlreadyLoggedinException(long userID) {
		super(String.format("User (userID=%d) already logged on.", userID));
	}

}
