/*
 * RemoteException whose message is "Invalid Session-" followed directly by the given session
 * string, with no separator.
 */
package coined.server.exceptions;

import java.rmi.RemoteException;

public class SessionInvalidException extends RemoteException {

	private static final long serialVersionUID = 1L;
	
	public SessionInvalidException(String session) {
		super("Invalid Session-"+session);
	}

}
