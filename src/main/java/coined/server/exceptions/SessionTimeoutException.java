/*
 * RemoteException with the fixed message "Session timed out!" and no cause or extra data.
 */
package coined.server.exceptions;

import java.rmi.RemoteException;

public class SessionTimeoutException extends RemoteException {

	private static final long serialVersionUID = 1L;
	
	public SessionTimeoutException() {
		super("Session timed out!");
	}
}
