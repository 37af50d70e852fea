/*
 * RemoteException whose message is the given username appended to "Wrong password for user: ".
 */
package coined.server.exceptions;

import java.rmi.RemoteException;

public class WrongPasswordException extends RemoteException {

	private static final long serialVersionUID = 1L;
	
	public WrongPasswordException(String username) {
		super("Wrong password for user: " + username);
	}

}
