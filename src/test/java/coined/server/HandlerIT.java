/*
 * Drives the handler classes and the mappers directly against the database named in the
 * configuration, without going through SOAP. Each test gets its own Database and SessionManager
 * from the Before method, and the After method interrupts that manager. Sessions are created
 * straight in the manager, and users are stored through UserMapper. One test shortens the timeout
 * to watch the sweep log an idle user out. Another shows that logging out still ends a session
 * when the database cannot be reached.
 */
package coined.server;

import static org.junit.Assert.*;

import coined.server.businesshandler.CClassHandler;
import coined.server.businesshandler.CMessageHandler;
import coined.server.businesshandler.CObjectHandler;
import coined.server.businesshandler.ChatMsgHandler;
import coined.server.businesshandler.ProjectHandler;
import coined.server.businesshandler.SessionHandler;
import coined.server.businesshandler.UserHandler;
import coined.server.businesslogic.SessionManager;
import coined.server.database.CMessageMapper;
import coined.server.database.CMethodMapper;
import coined.server.database.Database;
import coined.server.database.UserMapper;
import coined.server.model.CClass;
import coined.server.model.CField;
import coined.server.model.CMessage;
import coined.server.model.CMethod;
import coined.server.model.CObject;
import coined.server.model.ChatMsg;
import coined.server.model.Project;
import coined.server.model.User;

import java.rmi.RemoteException;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Calls that COINED does not expose, and the session sweep, run in-process on the database. */
public class HandlerIT {

	private final Logger logger = Logger.getRootLogger();
	private Database database;
	private SessionManager sessionMgr;

	@Before
	public void start() throws Exception {
		// init loads the driver and opens one connection, so a database that cannot be reached
		// fails the test here rather than in a later step.
		database = Client.database();
		database.init();
		sessionMgr = new SessionManager(logger, database);
		// A long timeout keeps the sweep from ending sessions during the handler test.
		// idleSessionIsLoggedOut lowers it again.
		sessionMgr.setTimeOut(60000);
	}

	@After
	public void stop() {
		// A new manager is built for each test, so each one is interrupted after its test.
		sessionMgr.interrupt();
	}

	private User storeUser() throws Exception {
		User user = new User();
		user.setNickName(Client.unique("user"));
		user.setPassword("pw");
		// The mapper writes the new ID back into the bean, which the callers then read through
		// getID.
		new UserMapper(database).insert(user);
		return user;
	}

	@Test
	public void idleSessionIsLoggedOut() throws Exception {
		User user = storeUser();
		// With a timeout of 300 and a pause of 50, the session expires after a few sweeps. The
		// loop below waits up to 100 × 50 ms, about 5 seconds.
		sessionMgr.setTimeOut(300);
		sessionMgr.setSleepingTime(50);
		String session = sessionMgr.newSession(user.getID());
		assertTrue(sessionMgr.isValidSession(session));
		UserMapper users = new UserMapper(database);
		// The sweep removes the session before it stores the last logon, so wait for both.
		for (int i = 0; i < 100 && users.findByID(user.getID()).getLastLogon() == 0; i++) {
			Thread.sleep(50);
		}
		assertFalse(sessionMgr.isValidSession(session));
		assertTrue(users.findByID(user.getID()).getLastLogon() > 0);
	}

	@Test
	public void logoutWithoutDatabaseRemovesSession() throws Exception {
		String session = sessionMgr.newSession(storeUser().getID());
		// The second Database is built with a wrong password, so no connection can be opened. The
		// session must still be removed.
		new SessionHandler(sessionMgr, Client.database("wrong"), logger).logoutUser(session);
		assertFalse(sessionMgr.isValidSession(session));
	}

	@Test
	public void handlerCallsNotExposed() throws Exception {
		User user = storeUser();
		User offline = storeUser();
		String session = sessionMgr.newSession(user.getID());
		UserHandler users = new UserHandler(sessionMgr, database, logger);
		// The answers keep the order of the IDs given: the user with no session comes first and is
		// false, the caller comes second and is true.
		boolean[] online = users.isOnline(session, new long[] { offline.getID(), user.getID() });
		assertFalse(online[0]);
		assertTrue(online[1]);

		ProjectHandler projects = new ProjectHandler(sessionMgr, database, logger);
		Project project = new Project();
		project.setName(Client.unique("project"));
		project = projects.createProject(session, project);
		projects.doUserOpenedProject(session, project.getID());

		CClassHandler classes = new CClassHandler(sessionMgr, database, logger);
		CClass cClass = new CClass();
		cClass.setName("Clock");
		cClass.setProjectID(project.getID());
		long classID = classes.createCClass(session, cClass);
		// ID -1 matches no class and is left out, so the array holds one class rather than a null
		// entry.
		CClass[] byIDs = classes.getCClassesByIDs(session, new long[] { classID, -1 });
		assertEquals(1, byIDs.length);
		assertEquals("Clock", byIDs[0].getName());

		CField field = new CField();
		field.setName("hour");
		field.setParentClass(classID);
		long fieldID = classes.createField(session, field);
		assertEquals("hour", classes.getCFieldByID(session, fieldID).getName());

		CMethod method = new CMethod();
		method.setName("tick");
		method.setParentClass(classID);
		// The method is stored through the mapper, which sets its ID, so that deleteMethod has
		// something to remove.
		new CMethodMapper(database).insert(method);
		classes.deleteMethod(session, method.getID());
		assertNull(classes.getCMethodByID(session, method.getID()));

		CObjectHandler objects = new CObjectHandler(sessionMgr, database, logger);
		// A new project comes with an object named "theActor", whose ID createProject returns in
		// the project.
		CObject[] actor = objects.getCObjectsByIDs(session, new long[] { project.getActorObjID() });
		assertEquals(1, actor.length);
		assertEquals("theActor", actor[0].getName());

		ChatMsgHandler chat = new ChatMsgHandler(sessionMgr, database, logger);
		ChatMsg first = new ChatMsg();
		first.setText("tick");
		long firstID = chat.createChatMsg(session, first);
		ChatMsg second = new ChatMsg();
		second.setText("tock");
		long secondID = chat.createChatMsg(session, second);
		assertEquals("tick", chat.getChatMsgByID(session, firstID).getText());
		// Both messages are found whatever order their IDs are given in.
		assertEquals(2, chat.getChatMsgsByIDs(session, new long[] { secondID, firstID }).length);
		chat.deleteChatMsg(session, firstID);
		assertNull(chat.getChatMsgByID(session, firstID));
		// The deleted ID is left out of the result, so one message remains.
		assertEquals(1, chat.getChatMsgsByIDs(session, new long[] { secondID, firstID }).length);
		String otherSession = sessionMgr.newSession(offline.getID());
		try {
			// A session of a different user must not be able to delete the message, and the
			// handler reports this as a RemoteException.
			chat.deleteChatMsg(otherSession, secondID);
			fail("deleted another user's chat message");
		} catch (RemoteException expected) {
		}
		assertEquals("tock", chat.getChatMsgByID(session, secondID).getText());

		CMessage msg = new CMessage();
		msg.setSrcID(project.getActorObjID());
		msg.setDestID(project.getActorObjID());
		// The message is stored with only its source and destination set, both to the actor
		// object, plus the project ID passed as a separate argument.
		new CMessageMapper(database).insert(msg, project.getID());
		CMessage[] messages = new CMessageHandler(sessionMgr, database, logger)
				.getOMessagesByIDs(session, new long[] { msg.getID() });
		assertEquals(1, messages.length);
		assertEquals(1, messages[0].getCount());
	}
}
