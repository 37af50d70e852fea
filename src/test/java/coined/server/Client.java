package coined.server;

import coined.server.common.XMLProperties;
import coined.server.database.Database;
import coined.server.model.CAssignment;
import coined.server.model.CClass;
import coined.server.model.CField;
import coined.server.model.CFieldValue;
import coined.server.model.CMessage;
import coined.server.model.CMethod;
import coined.server.model.CMethodParam;
import coined.server.model.CObject;
import coined.server.model.ChatMsg;
import coined.server.model.MsgParam;
import coined.server.model.Position;
import coined.server.model.Project;
import coined.server.model.ProjectStatus;
import coined.server.model.User;
import coined.server.model.UserStatus;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.utils.JavaUtils;

/**
 * Calls COINED over SOAP the way the modelling client does, with the bean mappings of
 * server-config.wsdd, and reaches the database named in coidConfig.xml.
 */
public class Client {

	static final String ENDPOINT = "http://localhost:8080/services/COINED";
	static final String MODEL_NS = "http://model.server.coined";
	static final Class<?>[] BEANS = { User.class, UserStatus.class, Project.class, ProjectStatus.class,
			CClass.class, CField.class, CMethod.class, CMethodParam.class, CObject.class, CFieldValue.class,
			CMessage.class, MsgParam.class, ChatMsg.class, CAssignment.class, Position.class };

	/** Calls the operation and converts its result to type (null for void calls). */
	@SuppressWarnings("unchecked")
	public static <T> T call(Class<T> type, String operation, Object... args) throws RemoteException {
		Call call;
		try {
			call = (Call) new Service().createCall();
			call.setTargetEndpointAddress(new URL(ENDPOINT));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		call.setOperationName(operation);
		for (Class<?> bean : BEANS) {
			call.registerTypeMapping(bean, new QName(MODEL_NS, bean.getSimpleName()),
					BeanSerializerFactory.class, BeanDeserializerFactory.class);
		}
		Object result = call.invoke(args);
		return type == null ? null : (T) JavaUtils.convert(result, type);
	}

	public interface Remote {
		void run() throws Exception;
	}

	/** Asserts that the call fails with a fault whose text names the expected exception. */
	public static void assertFault(String expected, Remote remote) throws Exception {
		try {
			remote.run();
		} catch (RemoteException e) {
			org.junit.Assert.assertTrue(e.toString(), e.toString().contains(expected));
			return;
		}
		org.junit.Assert.fail("no fault, expected " + expected);
	}

	/** A name no earlier run has used. */
	public static String unique(String prefix) {
		return prefix + System.nanoTime();
	}

	/** Registers a new user with password "pw". */
	public static User createUser() throws RemoteException {
		User user = new User();
		user.setNickName(unique("user"));
		user.setFirstName("Ada");
		user.setLastName("Lovelace");
		user.setEmail("ada@example.org");
		user.setPassword("pw");
		call(null, "createUser", "", user);
		return user;
	}

	/** Registers a new user, logs him in and returns his session. */
	public static String login() throws RemoteException {
		return call(String.class, "loginUser", createUser().getNickName(), "pw");
	}

	/** Creates a project and opens it in the session. */
	public static Project openProject(String session) throws RemoteException {
		Project project = new Project();
		project.setName(unique("project"));
		project = call(Project.class, "createProject", session, project);
		call(null, "doUserOpenedProject", session, project.getID());
		return project;
	}

	public static long createClass(String session, long projectID, String name) throws RemoteException {
		CClass cClass = new CClass();
		cClass.setName(name);
		cClass.setProjectID(projectID);
		return call(Long.class, "createCClass", session, cClass);
	}

	public static long createObject(String session, long classID, String name) throws RemoteException {
		CObject obj = new CObject();
		obj.setName(name);
		obj.setClassID(classID);
		return call(Long.class, "createCObject", session, obj);
	}

	/** The database of coidConfig.xml, as ServerContext builds it. */
	public static Database database() throws IOException {
		return database(null);
	}

	/** The database of coidConfig.xml, reached with the given password unless it is null. */
	public static Database database(String password) throws IOException {
		XMLProperties config = new XMLProperties();
		config.load(new FileInputStream("src/main/webapp/WEB-INF/coidConfig.xml"));
		return new Database(config.getProperty("database.username"),
				password != null ? password : config.getProperty("database.password"),
				config.getProperty("database.URL"), config.getProperty("database.driver"));
	}

	/** The first column of the first row of the query. */
	public static Object queryValue(String sql, Object... params) throws IOException, SQLException {
		try (Connection con = database().getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}
}
