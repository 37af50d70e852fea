/*
 * RemoteException with a fixed German message saying the request failed and asking the user to
 * contact the administrator.
 */
package coined.server.exceptions;

import java.rmi.RemoteException;

public class ServerErrorException extends RemoteException  {

	private static final long serialVersionUID = 8106854898288464416L;

	public ServerErrorException() {
		super("Leider ist bei der Bearbeitung ihrer Anfrage ein Fehler aufgetreten.\nKontaktieren Sie den Admininistrator!");
	}
}
