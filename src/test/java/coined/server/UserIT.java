/*
 * Integration tests for user accounts: registration, login and logout, session checks and changes
 * to a user. Sessions come from loginUser and stay valid until logoutUser. assertFault takes the
 * expected fault text and the call that must fail.
 */
package coined.server;

import static coined.server.Client.*;
import static org.junit.Assert.*;

import coined.server.model.User;

import org.junit.Test;

public class UserIT {

	@Test
	public void registerUserStoresEncodedPassword() throws Exception {
		User user = createUser();
		// Read straight from c_user to get the stored password bytes, which must not equal the
		// plain pw.
		byte[] stored = (byte[]) queryValue("SELECT password FROM c_user WHERE nickname=?", user.getNickName());
		assertNotNull(stored);
		assertFalse("pw".equals(new String(stored, "ISO-8859-1")));

		String session = call(String.class, "loginUser", user.getNickName(), "pw");
		User read = call(User.class, "getUserByNickname", session, user.getNickName());
		assertTrue(read.getID() > 0);
		assertEquals("Ada", read.getFirstName());
		assertEquals("ada@example.org", read.getEmail());
		// The API still hands back the plain password, so the stored form is one the server turns
		// back.
		assertEquals("pw", read.getPassword());
	}

	@Test
	public void loginKeepAliveLogout() throws Exception {
		User user = createUser();
		String session = call(String.class, "loginUser", user.getNickName(), "pw");
		assertFalse(session.isEmpty());
		call(null, "keepAlive", session);
		call(null, "logoutUser", session);

		// Logon time is stored as a positive number.
		Long lastLogon = (Long) queryValue("SELECT last_logon FROM c_user WHERE nickname=?", user.getNickName());
		assertTrue(lastLogon > 0);
		// After logout the same session string is refused.
		assertFault("Invalid session", () -> call(null, "keepAlive", session));
		// logged out, the user may log in again
		assertFalse(call(String.class, "loginUser", user.getNickName(), "pw").isEmpty());
	}

	@Test
	public void loginAndSessionErrors() throws Exception {
		User user = createUser();
		assertFault("UnknownUserException", () -> call(String.class, "loginUser", unique("nobody"), "pw"));
		assertFault("WrongPasswordException", () -> call(String.class, "loginUser", user.getNickName(), "wrong"));
		call(String.class, "loginUser", user.getNickName(), "pw");
		// A second login while a session is live is refused.
		assertFault("UserAlreadyLoggedinException", () -> call(String.class, "loginUser", user.getNickName(), "pw"));
		assertFault("Invalid session", () -> call(Object[].class, "getProjects", "no-such-session"));
		// Even createUser needs a valid session here.
		assertFault("Invalid session", () -> call(null, "createUser", "no-such-session", new User()));
	}

	@Test
	public void readAndChangeUser() throws Exception {
		User user = createUser();
		String session = call(String.class, "loginUser", user.getNickName(), "pw");
		long id = call(User.class, "getUserByNickname", session, user.getNickName()).getID();

		User read = call(User.class, "getUserByID", session, id);
		assertEquals(user.getNickName(), read.getNickName());
		read.setFirstName("Grace");
		read.setComment("changed");
		call(null, "updateUser", session, read);

		User changed = call(User.class, "getUserByID", session, id);
		assertEquals("Grace", changed.getFirstName());
		assertEquals("changed", changed.getComment());
		// The password is kept when the update leaves it as read.
		assertEquals("pw", changed.getPassword());

		User other = createUser();
		User otherRead = call(User.class, "getUserByNickname", session, other.getNickName());
		otherRead.setPassword("taken");
		// Only one's own user may be changed; the other user's password stays pw.
		assertFault("own user", () -> call(null, "updateUser", session, otherRead));
		assertEquals("pw", call(User.class, "getUserByNickname", session, other.getNickName()).getPassword());
	}
}
