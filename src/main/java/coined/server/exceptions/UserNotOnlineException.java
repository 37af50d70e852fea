/*
 * RemoteException whose message embeds the numeric user ID through String.format, e.g. "User
 * (userID=42) not online."
 */
package coined.server.exceptions;

import java.rmi.RemoteException;

public class UserNotOnlineException extends RemoteException  {

	private static final long serialVersionUID = 3517804667444502334L;

	public UserNotOnlineException(long userID) {
		super(String.format("User (userID=%d) not online.", userID));
	}
}
