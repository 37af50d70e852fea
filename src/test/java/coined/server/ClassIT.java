/*
 * Runs the SOAP operations for classes, fields, methods and method parameters against a running
 * server, through Client. Each test logs in a new user and opens a new project, so the tests share
 * no data. Each test then follows the same order: create, read back, update, and where offered,
 * delete. A successful delete is checked by a later read that returns null instead of raising a
 * fault.
 */
package coined.server;

import static coined.server.Client.*;
import static org.junit.Assert.*;

import coined.server.model.CClass;
import coined.server.model.CField;
import coined.server.model.CMethod;
import coined.server.model.CMethodParam;
import coined.server.model.Project;

import org.junit.Test;

public class ClassIT {

	@Test
	public void classes() throws Exception {
		String session = login();
		Project project = openProject(session);
		long zebra = createClass(session, project.getID(), "Zebra");
		long ant = createClass(session, project.getID(), "Ant");

		// The operation name is spelled as the server exposes it.
		CClass[] classes = call(CClass[].class, "getCClasssByProject", session, project.getID());
		// Two classes were created, but the count is 3, so a new project already holds one class.
		// Ant is expected before Zebra even though it was created after it, so the list does not
		// come back in creation order.
		assertEquals(3, classes.length);
		assertEquals(ant, classes[1].getID());
		assertEquals(zebra, classes[2].getID());

		CClass read = call(CClass.class, "getCClassByID", session, ant);
		assertEquals("Ant", read.getName());
		assertEquals(project.getID(), read.getProjectID());
		read.setDescription("six legs");
		// A null result type marks a void call whose result is dropped.
		call(null, "updateCClass", session, read);
		assertEquals("six legs", call(CClass.class, "getCClassByID", session, ant).getDescription());

		call(null, "deleteCClass", session, ant);
		// Reading a deleted class returns null rather than a fault.
		assertNull(call(CClass.class, "getCClassByID", session, ant));
		assertEquals(2, call(CClass[].class, "getCClasssByProject", session, project.getID()).length);
	}

	@Test
	public void fields() throws Exception {
		String session = login();
		Project project = openProject(session);
		long classID = createClass(session, project.getID(), "Person");
		long typeID = createClass(session, project.getID(), "Name");

		CField field = new CField();
		field.setName("names");
		field.setParentClass(classID);
		field.setType(typeID);
		// ARRAY is a constant of CField, and its survival is checked on read and on change to MAP.
		field.setCardinality(CField.ARRAY);
		long id = call(Long.class, "createCField", session, field);
		CField age = new CField();
		age.setName("age");
		age.setParentClass(classID);
		// This field sets no type and no cardinality, so it shows what the server stores by
		// default.
		long ageID = call(Long.class, "createCField", session, age);

		CField read = call(CField.class, "getCFieldByID", session, id);
		assertEquals("names", read.getName());
		assertEquals(typeID, read.getType());
		assertEquals(CField.ARRAY, read.getCardinality());
		CField[] byClass = call(CField[].class, "getCFieldsByClass", session, classID);
		assertEquals(2, byClass.length);
		// age was created second but comes back first, so getCFieldsByClass does not return fields
		// in creation order either.
		assertEquals(ageID, byClass[0].getID());

		read.setCardinality(CField.MAP);
		read.setDescription("by kind");
		call(null, "updateCField", session, read);
		CField changed = call(CField.class, "getCFieldByID", session, id);
		assertEquals(CField.MAP, changed.getCardinality());
		assertEquals("by kind", changed.getDescription());

		call(null, "deleteCField", session, id);
		assertNull(call(CField.class, "getCFieldByID", session, id));
		// One of the two fields remains after the delete.
		assertEquals(1, call(CField[].class, "getCFieldsByClass", session, classID).length);
	}

	@Test
	public void methodsAndParameters() throws Exception {
		String session = login();
		Project project = openProject(session);
		long classID = createClass(session, project.getID(), "Account");

		CMethod method = new CMethod();
		method.setName("withdraw");
		method.setParentClass(classID);
		// The return type may be the class that declares the method.
		method.setRetType(classID);
		long methodID = call(Long.class, "createCMethod", session, method);
		CMethod read = call(CMethod.class, "getCMethodByID", session, methodID);
		assertEquals("withdraw", read.getName());
		assertEquals(classID, read.getRetType());
		read.setName("deposit");
		// The whole bean that was read is sent back, so only the renamed field differs.
		call(null, "updateCMethod", session, read);
		CMethod[] methods = call(CMethod[].class, "getCMethodsByClass", session, classID);
		assertEquals(1, methods.length);
		assertEquals("deposit", methods[0].getName());

		CMethodParam param = new CMethodParam();
		param.setName("amount");
		param.setParentMethod(methodID);
		param.setType(classID);
		long paramID = call(Long.class, "createCMethodParam", session, param);
		CMethodParam readParam = call(CMethodParam.class, "getCMethodParamByID", session, paramID);
		assertEquals("amount", readParam.getName());
		assertEquals(methodID, readParam.getParentMethod());
		readParam.setDescription("in cents");
		call(null, "updateCMethodParam", session, readParam);
		CMethodParam[] params = call(CMethodParam[].class, "getMethodParamsByMethod", session, methodID);
		assertEquals(1, params.length);
		assertEquals("in cents", params[0].getDescription());
		// The type was not touched by the description update, so it must come back unchanged from
		// the full bean.
		assertEquals(classID, params[0].getType());
	}
}
