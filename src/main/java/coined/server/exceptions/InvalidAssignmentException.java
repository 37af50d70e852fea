/*
 * Checked exception, not a RemoteException, that carries only a caller-supplied message.
 */
package coined.server.exceptions;

public class InvalidAssignmentException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidAssignmentException(String msg) {
		super(msg);
	}

}
