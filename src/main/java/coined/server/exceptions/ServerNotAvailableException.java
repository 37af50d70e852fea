/*
 * RemoteException for an unreachable server. The no-argument form uses a fixed try-again-later
 * message, and the other form wraps a given message and cause.
 */
package coined.server.exceptions;

import java.rmi.RemoteException;

public class ServerNotAvailableException extends RemoteException {

	private static final long serialVersionUID = 1L;
	
	public ServerNotAvailableException() {
		super("Can't connect to server.\nPlease try again later.");
	}
	
	public ServerNotAvailableException(String s, Throwable th) {
		super(s, th);
	}

}
