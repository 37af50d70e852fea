/*
 * Checks that server changes are announced as JMS messages on ActiveMQ topics, with a broker at
 * localhost:61616 connected before each test and closed after. Login, logout and project opening
 * arrive on ClientInfo, while class, object and chat events arrive on topics prefixed with the
 * project ID. expect reads until a message with the wanted msgType and id shows up, dropping the
 * others, and requires the userID, prev and this properties on it.
 */
package coined.server;

import static coined.server.Client.*;
import static org.junit.Assert.*;

import coined.server.model.ChatMsg;
import coined.server.model.Project;
import coined.server.model.User;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NotificationIT {

	private Connection connection;
	private Session jms;

	@Before
	public void connect() throws Exception {
		connection = new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection();
		connection.start();
		// Non-transacted with auto-acknowledge, so each message is acknowledged as receive returns
		// it.
		jms = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@After
	public void close() throws Exception {
		// Closing the connection also closes the session and every consumer made from it.
		connection.close();
	}

	private MessageConsumer subscribe(String channel) throws Exception {
		return jms.createConsumer(jms.createTopic(channel));
	}

	/** The next message on the channel with the given type and id. */
	private TextMessage expect(MessageConsumer consumer, int msgType, long id) throws Exception {
		// Each wait lasts up to 5000 ms, and receive returns null on timeout, which ends the loop;
		// messages with other types or ids, such as those for other users, are skipped.
		for (Message m; (m = consumer.receive(5000)) != null;) {
			if (m.getIntProperty("msgType") == msgType && m.getLongProperty("id") == id) {
				assertTrue(m.propertyExists("userID") && m.propertyExists("prev") && m.propertyExists("this"));
				return (TextMessage) m;
			}
		}
		// fail throws, so the null is never returned.
		fail("no message of type " + msgType + " for id " + id);
		return null;
	}

	@Test
	public void changesAreAnnounced() throws Exception {
		// Subscribed before login, because a topic consumer only gets messages sent after it
		// exists.
		MessageConsumer clientInfo = subscribe("ClientInfo");
		User user = createUser();
		String session = call(String.class, "loginUser", user.getNickName(), "pw");
		long userID = call(User.class, "getUserByNickname", session, user.getNickName()).getID();
		assertEquals(userID, expect(clientInfo, 2, userID).getLongProperty("userID"));

		Project project = openProject(session);
		expect(clientInfo, 5, project.getID());
		// Project topics are named by the project ID, so they can only be joined once the project
		// is open.
		MessageConsumer classInfo = subscribe(project.getID() + "#ClassInfo");
		MessageConsumer objectInfo = subscribe(project.getID() + "#ObjectInfo");
		MessageConsumer chatInfo = subscribe(project.getID() + "#ChatInfo");

		long classID = createClass(session, project.getID(), "Bell");
		assertEquals(userID, expect(classInfo, 41, classID).getLongProperty("userID"));
		long objID = createObject(session, classID, "bell");
		expect(objectInfo, 81, objID);
		ChatMsg chat = new ChatMsg();
		chat.setText("ding");
		call(null, "createChatMsg", session, chat);
		// Chat is read directly rather than through expect; the text body carries the chat
		// message.
		Message said = chatInfo.receive(5000);
		assertEquals(181, said.getIntProperty("msgType"));
		assertEquals("ding", ((TextMessage) said).getText());

		call(null, "logoutUser", session);
		expect(clientInfo, 3, userID);
	}
}
