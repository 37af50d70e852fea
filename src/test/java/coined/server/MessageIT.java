/*
 * Integration tests for message handling on a running server, driven through the static helpers of
 * Client. Each test logs in, opens a project and works on the project its session has open. param
 * and message build the request objects. The tests check that creating messages and parameters
 * does four things: it moves the project's active object, numbers messages by count, records one
 * assignment per parameter value and ties a reply to its parent, so that deleting the parent
 * removes the reply too.
 */
package coined.server;

import static coined.server.Client.*;
import static org.junit.Assert.*;

import coined.server.model.CAssignment;
import coined.server.model.CMessage;
import coined.server.model.ChatMsg;
import coined.server.model.MsgParam;
import coined.server.model.Project;

import org.junit.Test;

public class MessageIT {

	/**
	 * Builds a parameter whose last assignment comes from src with source kind 2; the tests later
	 * compare src with the recorded assignment's source ID.
	 */
	private static MsgParam param(String name, String value, long src) {
		MsgParam param = new MsgParam();
		param.setName(name);
		param.setValue(value);
		param.setLastAssignmentSrc(src);
		param.setLastAssignmentSrcKind(2);
		return param;
	}

	/**
	 * params is varargs, so a call with no parameters hands setParams an empty array, as for the
	 * reply and the later messages below.
	 */
	private static CMessage message(long src, long dest, MsgParam... params) {
		CMessage msg = new CMessage();
		msg.setSrcID(src);
		msg.setDestID(dest);
		msg.setParams(params);
		return msg;
	}

	@Test
	public void messagesWithParameters() throws Exception {
		String session = login();
		Project project = openProject(session);
		long actor = project.getActorObjID();
		long dest = createObject(session, createClass(session, project.getID(), "Bank"), "bank");

		// The two parameters carry sources 7 and 8, so the loop below expects assignment i to have
		// source 7 + i; for example, the second, currency EUR, gives source 8.
		long id = call(Long.class, "createMessage", session,
				message(actor, dest, param("amount", "10", 7), param("currency", "EUR", 8)));
		// Creating a message makes its destination, the bank object, the project's active object.
		assertEquals(dest, (long) call(Long.class, "getActiveObject", session, project.getID()));

		CMessage read = call(CMessage.class, "getMessageByID", session, id);
		// The first message in a fresh project gets count 1.
		assertEquals(1, read.getCount());
		assertEquals(dest, read.getDestID());
		MsgParam[] params = call(MsgParam[].class, "getParamsByID", session, id);
		assertEquals(2, params.length);
		// IDs rise in the order the parameters were sent, which lets the loop pair params[i] with
		// assignments[i].
		assertTrue(params[0].getID() > 0 && params[1].getID() > params[0].getID());
		// Each parameter value yields one assignment, with destination kind 1 and the parameter's
		// own ID as destination.
		CAssignment[] assignments = call(CAssignment[].class, "getCAssignmentByProject", session, project.getID());
		assertEquals(2, assignments.length);
		for (int i = 0; i < 2; i++) {
			assertEquals(1, assignments[i].getDestKind());
			assertEquals(params[i].getValue(), assignments[i].getNewValue());
			assertEquals(params[i].getID(), assignments[i].getDestID());
			assertEquals(7 + i, assignments[i].getSrcID());
		}

		// The reply goes from bank back to the actor and names the first message as parent, which
		// links it to that message for the delete below.
		CMessage response = message(dest, actor);
		response.setParentID(id);
		long responseID = call(Long.class, "createMessage", session, response);
		// The active object follows the newest message's destination, now the actor.
		assertEquals(actor, (long) call(Long.class, "getActiveObject", session, project.getID()));
		CMessage[] messages = call(CMessage[].class, "getMessagesByProject", session, project.getID());
		assertEquals(2, messages.length);
		// The second listed message, the reply, has count 2.
		assertEquals(2, messages[1].getCount());

		// A third message, count 3, not linked to the first, so it survives the delete.
		long laterID = call(Long.class, "createMessage", session, message(actor, dest));

		// Deleting the first message also removes its reply, leaving only laterID.
		call(null, "deleteMessage", session, id);
		assertNull(call(CMessage.class, "getMessageByID", session, id));
		assertNull(call(CMessage.class, "getMessageByID", session, responseID));
		assertEquals(1, call(CMessage[].class, "getMessagesByProject", session, project.getID()).length);
		// numbering goes on after the highest count left, not after the number of messages left
		long lastID = call(Long.class, "createMessage", session, message(actor, dest));
		assertEquals(3, call(CMessage.class, "getMessageByID", session, laterID).getCount());
		// One message with count 3 is left, so numbering by the number left would give 2; the new
		// message gets 3 + 1 = 4 instead.
		assertEquals(4, call(CMessage.class, "getMessageByID", session, lastID).getCount());
	}

	@Test
	public void messageParameters() throws Exception {
		String session = login();
		Project project = openProject(session);
		// A message from the actor to itself gives the parameter a parent in the current project.
		long msgID = call(Long.class, "createMessage", session,
				message(project.getActorObjID(), project.getActorObjID()));

		MsgParam param = param("amount", "10", 5);
		param.setMsgID(msgID);
		param.setLocal(true);
		// Creating the parameter records one assignment, so the update below makes the second.
		long id = call(Long.class, "createMsgParam", session, param);
		MsgParam read = call(MsgParam.class, "getMsgParamByID", session, id);
		assertEquals("amount", read.getName());
		assertTrue(read.isLocal());
		assertEquals(1, call(MsgParam[].class, "getParamsByID", session, msgID).length);

		read.setValue("20");
		read.setLastAssignmentSrc(6);
		call(null, "updateMsgParam", session, read);
		assertEquals("20", call(MsgParam.class, "getMsgParamByID", session, id).getValue());
		CAssignment[] assignments = call(CAssignment[].class, "getCAssignmentByProject", session, project.getID());
		// Index 0 is the assignment from creation; index 1 is the update's, carrying the new value
		// 20 and source 6.
		assertEquals(2, assignments.length);
		assertEquals("20", assignments[1].getNewValue());
		assertEquals(6, assignments[1].getSrcID());
		assertEquals(1, assignments[1].getDestKind());

		call(null, "deleteMsgParam", session, id);
		assertNull(call(MsgParam.class, "getMsgParamByID", session, id));
		// After deletion the lookup by ID gives null rather than a fault, and the message has no
		// parameters again.
		assertEquals(0, call(MsgParam[].class, "getParamsByID", session, msgID).length);
	}

	@Test
	public void chatInTheCurrentProject() throws Exception {
		String session = login();
		Project project = openProject(session);
		ChatMsg first = new ChatMsg();
		first.setText("hello");
		// createChatMsg is given no project; the message lands in the session's open project, as
		// getProjectID below shows.
		call(null, "createChatMsg", session, first);
		ChatMsg second = new ChatMsg();
		second.setText("world");
		call(null, "createChatMsg", session, second);

		ChatMsg[] chat = call(ChatMsg[].class, "getChatByProject", session, project.getID());
		assertEquals(2, chat.length);
		assertEquals("hello", chat[0].getText());
		assertEquals("world", chat[1].getText());
		assertEquals(project.getID(), chat[0].getProjectID());
		// Listed in creation order; two messages may share a time, hence the non-strict
		// comparison.
		assertTrue(chat[0].getCreationTime() <= chat[1].getCreationTime());
	}

	@Test
	public void assignmentHistoryByIdAndTime() throws Exception {
		String session = login();
		Project project = openProject(session);
		long msgID = call(Long.class, "createMessage", session,
				message(project.getActorObjID(), project.getActorObjID()));
		MsgParam param = param("amount", "10", 5);
		param.setMsgID(msgID);
		call(Long.class, "createMsgParam", session, param);
		// The pause makes the two assignments' timestamps differ, so the bounded queries below can
		// tell them apart.
		Thread.sleep(20);
		MsgParam second = param("amount", "20", 5);
		second.setMsgID(msgID);
		call(Long.class, "createMsgParam", session, second);

		CAssignment[] all = call(CAssignment[].class, "getCAssignmentByProject", session, project.getID());
		assertEquals(2, all.length);
		CAssignment byID = call(CAssignment.class, "getCAssignmentByID", session, all[1].getID());
		assertEquals("20", byID.getNewValue());
		assertEquals(project.getID(), byID.getProjectID());

		// One below the first timestamp, so a lower bound of this value includes the first
		// assignment.
		long before = all[0].getTimestamp() - 1;
		// An upper bound of 0 leaves the range open at the top, so both assignments come back.
		assertEquals(2, call(CAssignment[].class, "getCAssignmentByTime", session, before, 0L).length);
		// With the upper bound equal to the first timestamp only the value 10 comes back, so the
		// upper bound includes its own value.
		CAssignment[] bounded = call(CAssignment[].class, "getCAssignmentByTime", session, before, all[0].getTimestamp());
		assertEquals(1, bounded.length);
		assertEquals("10", bounded[0].getNewValue());
		// A lower bound equal to the first timestamp returns just one, so the lower bound excludes
		// its own value.
		assertEquals(1, call(CAssignment[].class, "getCAssignmentByTime", session, all[0].getTimestamp(), 0L).length);
		// only the session's current project counts
		openProject(session);
		// The newly opened project has no assignments, though the time range still covers both
		// earlier ones.
		assertEquals(0, call(CAssignment[].class, "getCAssignmentByTime", session, before, 0L).length);
	}
}
