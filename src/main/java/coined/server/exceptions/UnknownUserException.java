/*
 * RemoteException whose message quotes the given username in single quotes and says that user
 * doesn't exist.
 */
package coined.server.exceptions;

import java.rmi.RemoteException;

public class UnknownUserException extends RemoteException {

	private static final long serialVersionUID = 1L;
	
	public UnknownUserException(String username) {
		super("User '"+username+"' doesn't exist!");
	}

}
