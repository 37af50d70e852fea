/*
 * Starts and stops the server in-process and checks a failed start. startThenStop needs the JMS
 * broker on localhost:61616 reachable while the server runs and gone after destroy. The fixed name
 * order runs it before startWithoutConfigFails, which leaves the shared ServerContext instance
 * unavailable.
 */
package coined.server;

import static org.junit.Assert.*;

import coined.server.exceptions.ServerNotAvailableException;

import javax.jms.Connection;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Starts the server in-process as its servlet does, from the coidConfig.xml that the build lays
 * beside the test classes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerStartTest {

	/**
	 * Connects and disconnects at once; throws JMSException when no broker is listening.
	 */
	private static void connectToBroker() throws JMSException {
		Connection connection = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
		connection.start();
		connection.close();
	}

	@Test
	public void startThenStop() throws Exception {
		COIDServerInitServlet servlet = new COIDServerInitServlet();
		servlet.init();
		ServerContext context = ServerContext.getInstance();
		assertTrue(context.isAvailable());
		// Getting and closing a connection checks that the database is reachable.
		context.getDatabase().getConnection().close();
		assertTrue(context.getSessionMgr().isAlive());
		connectToBroker();

		// Destroying the servlet stops the session manager and the broker.
		servlet.destroy();
		assertFalse(context.getSessionMgr().isAlive());
		try {
			connectToBroker();
			fail("broker still running");
		} catch (JMSException expected) {
		}
	}

	@Test
	public void startWithoutConfigFails() throws Exception {
		try {
			ServerContext.init("missing.xml");
			fail("started without config");
		} catch (ServerNotAvailableException expected) {
			assertTrue(expected.getMessage().contains("missing.xml not found"));
		}
		assertFalse(ServerContext.getInstance().isAvailable());
		// undeploying after the failed start
		new COIDServerInitServlet().destroy();
	}
}
