package coined.server.database;

public interface IUser {
	/**
	 * The name of the table
	 */
	public final static String SQL_TABLE = "c_user ";
	/**
	 * The name of the primary key
	 */
	public final static String COL_ID = "id";
	
	/**
	 * The name of the nickname column
	 */
	public final static String COL_NICKNAME = "nickname";
	/**
	 * The name of the first name column
	 */
	public final static String COL_FIRSTNAME = "firstname";
	
	/**
	 * The name of the lastname column
	 */
	public final static String COL_LASTNAME = "lastname";
	/**
	 * The name of the comment column
	 */
	public final static String COL_COMMENT = "comment";
	/**
	 * The name of the user image column
	 */
	public final static String COL_IMAGE = "image";
	
	/**
	 * The name of the creation time column
	 */
	public final static String COL_CREATION_TIME = "creation_time";
	
	/*
	 * The name of the last modified column
	 */
	public final static String COL_LAST_MODIFIED = "last_modified";
	/**
	 * The name of the last logon column
	 */
	public final static String COL_LAST_LOGON = "last_logon";
	/**
	 * The name of the password column
	 */
	public final static String COL_PASSWORD = "password";
	/*
	 * the name of the email column
	 */
	public final static String COL_EMAIL = "email";
	/**
	 * The name of the plain password column
	 */
	public final static String COL_PWD_PLAIN = "pwd_plain";
	public final static String SQL_PWD = "<SQL_PASSWORD>";
	
}
