package coined.server.exceptions;

/**
 * A checked Exception thrown by the mappers when a database access fails.
 */
public class DatabaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseException() {
		super();
	}

	public DatabaseException(String msg, Throwable th) {
		super(msg, th);
	}

}
