package coined.server.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Hands out the connections the mappers use. Every call of getConnection gives a new connection,
 * which the caller closes: from the container's DataSource where one was found, otherwise from the
 * JDBC driver with url, user and password.
 */
public class Database {

	private DataSource dataSource = null;
	private String user;
	private String password;
	private String url;
	private String driver;

	public Database(DataSource dataSource, String user, String password, String url, String driver) {
		this(user, password, url, driver);
		this.dataSource = dataSource;
	}

	public Database(String user, String password, String url, String driver) {
		this.user = user;
		this.password = password;
		this.url = url;
		this.driver = driver;
	}

	/**
	 * Loads the driver and opens one connection to check that the database is reached.
	 */
	public void init() throws ClassNotFoundException, SQLException {
		if (dataSource == null)
			Class.forName(driver);
		getConnection().close();
	}

	public Connection getConnection() throws SQLException {
		if (dataSource != null)
			return dataSource.getConnection();
		return DriverManager.getConnection(url, user, password);
	}
}
