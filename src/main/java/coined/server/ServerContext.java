/*
 * Holds one process-wide server context that init builds in a fixed order: it loads properties
 * from the XML config file, sets the log level, opens the database, creates the session manager,
 * starts an embedded JMS broker and creates the project watcher. Later steps read properties and
 * the session manager receives the database, so the order matters. The available flag is set only
 * after every step succeeds. shutdown resets the channel connection, stops the broker, waits three
 * seconds and then ends the session manager thread; the getters expose the parts to the rest of
 * the server.
 */
package coined.server;

import coined.server.businesslogic.ChannelManager;
import coined.server.businesslogic.ProjectWatcher;
import coined.server.businesslogic.SessionManager;
import coined.server.common.XMLProperties;
import coined.server.database.Database;
import coined.server.exceptions.ServerNotAvailableException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.broker.BrokerService;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Provides all necessary configuration data for the server
 *
 */
public class ServerContext {
	
	/**
	 * Null until the first init; each later init replaces it.
	 */
	private static ServerContext instance = null;
	
	/**
	 * Stays false when any init step throws, even though the new instance is already published.
	 */
	private boolean
		available = false;
	private XMLProperties
		properties = null;
	private Database
		database = null;
	private SessionManager
		sessionMgr = null;
	private Logger
		logger = Logger.getRootLogger();
	private BrokerService
		broker;
	private String
		mqServer   = "localhost",
		mqPort     = "61616",
		mqPassword = ActiveMQConnection.DEFAULT_PASSWORD,
		mqUser     = ActiveMQConnection.DEFAULT_USER;
	private ProjectWatcher 
		projectWatcher = null;
	
	
	//*** Singleton
	
	public static ServerContext getInstance() {
		return instance;
	}
	
	public static void init(String configFile) throws ServerNotAvailableException {
		// A repeated init first shuts down the previous context, which stops its broker and
		// session manager thread.
		if (instance != null) {
			instance.shutdown();
			instance = null;
		}
		// The instance is assigned before its steps run, so getInstance returns a partly built
		// context if a step fails.
		instance = new ServerContext();
		instance.initProperties(configFile);
		instance.initLogger();
		instance.initDatabase();
		instance.initSessionManager();
		instance.initJMSBroker();
		instance.initProjectWatcher();
		instance.available = true;
	}
	
	private void initProjectWatcher() {
		projectWatcher = new ProjectWatcher();		
	}

	private void initLogger() {
		logger.setLevel(Level.INFO);
	}
	
	// Loads the config file located next to the "classes" directory
	private void initProperties(String configFile) throws ServerNotAvailableException {
		properties = new XMLProperties();
		// The classpath root, for example the "classes" directory of a web application.
		URL dir = this.getClass().getResource("/");
		URI uri = null;
		try {
			uri = dir.toURI();
		} catch (URISyntaxException e1) {
			throw new ServerNotAvailableException("Couldn't determine ServerConfig.xml URI",e1);
		}
		// The config file sits beside the "classes" directory. For example,
		// "/app/WEB-INF/classes/" becomes "/app/WEB-INF", then
		// "/app/WEB-INF/coidConfig.xml". If the path has no "/classes", lastIndexOf gives -1 and
		// substring throws.
		String fileUrl  = uri.getPath().substring(0,uri.getPath().lastIndexOf("/classes") );
		fileUrl += "/" + configFile;
		try (FileInputStream myFIS = new FileInputStream(fileUrl)) {
			properties.load(myFIS);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// get its own message.
			throw new ServerNotAvailableException(configFile + " not found!",e);
		} catch (IOException e) {
			throw new ServerNotAvailableException("Error reading COINED Configuration File",e);
		}
	}
	
	private void initSessionManager() {
		sessionMgr = new SessionManager(logger, database);
		// Integer.parseInt throws an unchecked NumberFormatException when the property is missing
		// or not numeric, which escapes init without being wrapped.
		sessionMgr.setTimeOut(Integer.parseInt(
				getProperty("session.timeout")));
		sessionMgr.setSleepingTime(Integer.parseInt(
				getProperty("session.timeoutcheck")));
		sessionMgr.setUserPropName(
				getProperty("session.userkey"));
		sessionMgr.setLastHeartBeatKey(
				getProperty("session.lastheartbeatkey"));
	}
	
	private void initJMSBroker() throws ServerNotAvailableException {
		try	{
			if (broker != null)
				broker.stop();
			broker = new BrokerService();
			broker.addConnector("tcp://localhost:61616");
			broker.setUseJmx(true);
			// Non-persistent: queued messages are kept in memory only and are lost when the broker
			// stops.
			broker.setPersistent(false);
			broker.start();
		} catch (Exception e) {
			throw new ServerNotAvailableException("JMS-Broker couldn't be initialized",e);
		}
	}
	
	// Uses the container's DataSource if available, otherwise loads the driver directly
	private void initDatabase() throws ServerNotAvailableException {
		try {
			// The JNDI name comes from "database.datasource"; any NamingException, including a
			// failed lookup, switches to the constructor that takes only the driver settings.
			InitialContext  ctx = new InitialContext();
			DataSource ds = (DataSource)ctx.lookup(getProperty("database.datasource")); 
			database = new Database(ds,
					getProperty("database.username"),
					getProperty("database.password"),
					getProperty("database.URL"),
					getProperty("database.driver"));
		} catch (NamingException e1) {
			logger.error("Couldn't load DataSource from the Tomcat context, loading the driver directly");
			database = new Database(
					getProperty("database.username"),
					getProperty("database.password"),
					getProperty("database.URL"),
					getProperty("database.driver"));
		}
		// Runs on whichever Database was built, so both paths report driver and SQL errors the
		// same way.
		try {
			database.init();
		} catch (ClassNotFoundException e) {
			String err = String.format("FATAL ERROR: Database driver %s not found.", 
					getProperty("database.driver"));
			throw new ServerNotAvailableException(err, e);
		} catch (SQLException sqlE) {
			throw new ServerNotAvailableException("Error while initializing database.", sqlE);
		}
		
	}
	
	public void shutdown() {
		
		final long DELAY_TIME = 3000L;

		ChannelManager.current().resetConnection();
		try {
			// Errors while clearing or stopping the broker are printed and shutdown carries on
			// with the remaining steps.
			broker.deleteAllMessages();
			broker.stop();
			broker = null;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		
		try {
			// Fixed pause of 3000 ms before the session manager thread is stopped.
			Thread.sleep(DELAY_TIME);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		
		// Interrupting the session manager thread and then joining waits until it has ended. A
		// start that failed before the session manager step left none.
		if (sessionMgr == null) return;
		sessionMgr.interrupt();
		try {
			// An interrupt that arrives while waiting is ignored and shutdown returns.
			sessionMgr.join();
		} catch (InterruptedException e) {
			
		}
	}
	
	
	//*** Getters
	
	public Logger getLogger() {
		return logger;
	}
	
	public Database getDatabase() {
		return database;
	}
	
	public SessionManager getSessionMgr() {
		return sessionMgr;
	}
	
	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public boolean isAvailable() {
		return available;
	}

	/**
	 * The four mq values start as localhost, port 61616 and the ActiveMQConnection default user
	 * and password, and change only through their setters.
	 */
	public String getMqPassword() {
		return mqPassword;
	}

	public void setMqPassword(String mqPassword) {
		this.mqPassword = mqPassword;
	}

	public String getMqPort() {
		return mqPort;
	}

	public void setMqPort(String mqPort) {
		this.mqPort = mqPort;
	}

	public String getMqServer() {
		return mqServer;
	}

	public void setMqServer(String mqServer) {
		this.mqServer = mqServer;
	}

	public String getMqUser() {
		return mqUser;
	}

	public void setMqUser(String mqUser) {
		this.mqUser = mqUser;
	}

	public ProjectWatcher getProjectWatcher() {
		return projectWatcher;
	}

}
