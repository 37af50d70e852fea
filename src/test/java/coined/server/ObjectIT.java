/*
 * Integration tests for objects, field values and positions through the Client helpers. Each test
 * opens a fresh project, which already holds the actor object, so every count includes it. Field
 * values record assignments much as message parameters do, and positions are read for the
 * session's open project only.
 */
package coined.server;

import static coined.server.Client.*;
import static org.junit.Assert.*;

import coined.server.model.CAssignment;
import coined.server.model.CField;
import coined.server.model.CFieldValue;
import coined.server.model.CObject;
import coined.server.model.Position;
import coined.server.model.Project;

import org.junit.Test;

public class ObjectIT {

	@Test
	public void objects() throws Exception {
		String session = login();
		Project project = openProject(session);
		long classID = createClass(session, project.getID(), "Car");
		long id = createObject(session, classID, "herbie");

		CObject read = call(CObject.class, "getCObjectByID", session, id);
		assertEquals("herbie", read.getName());
		assertEquals(classID, read.getClassID());
		// Two objects: herbie and the project's actor.
		assertEquals(2, call(CObject[].class, "getCObjectsByProject", session, project.getID()).length);
		// No project ID is passed; the session's open project is used.
		Position[] positions = call(Position[].class, "getPositionsByProject", session);
		// Both herbie and the actor start at 0, 0.
		for (Position p : positions) {
			assertEquals(0, p.getX());
			assertEquals(0, p.getY());
		}
		assertEquals(2, positions.length);

		read.setDescription("a beetle");
		call(null, "updateCObject", session, read);
		assertEquals("a beetle", call(CObject.class, "getCObjectByID", session, id).getDescription());

		call(null, "deleteCObject", session, id);
		// A deleted object reads back as null, not as a fault.
		assertNull(call(CObject.class, "getCObjectByID", session, id));
		assertEquals(1, call(CObject[].class, "getCObjectsByProject", session, project.getID()).length);
	}

	@Test
	public void fieldValuesRecordAssignments() throws Exception {
		String session = login();
		Project project = openProject(session);
		long classID = createClass(session, project.getID(), "Car");
		CField field = new CField();
		field.setName("color");
		field.setParentClass(classID);
		long fieldID = call(Long.class, "createCField", session, field);
		long objID = createObject(session, classID, "herbie");

		CFieldValue value = new CFieldValue();
		value.setParentObj(objID);
		value.setFieldID(fieldID);
		value.setValue("white");
		// The actor is named as source with kind 3; the first assignment must echo both.
		value.setLastAssignmentSrc(project.getActorObjID());
		value.setLastAssignmentSrcKind(3);
		// Creating the value records the first assignment, white.
		long id = call(Long.class, "createFieldValue", session, value);

		CFieldValue[] values = call(CFieldValue[].class, "getCFieldValues", session, objID);
		assertEquals(1, values.length);
		assertEquals(id, values[0].getID());
		assertEquals("white", values[0].getValue());
		assertEquals(fieldID, values[0].getFieldID());

		values[0].setValue("red");
		// The update records the second assignment, red.
		call(null, "updateCFieldValue", session, values[0]);
		assertEquals("red", call(CFieldValue[].class, "getCFieldValues", session, objID)[0].getValue());

		CAssignment[] assignments = call(CAssignment[].class, "getCAssignmentByProject", session, project.getID());
		assertEquals(2, assignments.length);
		assertEquals("white", assignments[0].getNewValue());
		assertEquals("red", assignments[1].getNewValue());
		for (CAssignment a : assignments) {
			// Both assignments have destination kind 2 and point at the field value's ID, not the
			// field's.
			assertEquals(2, a.getDestKind());
			assertEquals(id, a.getDestID());
		}
		assertEquals(project.getActorObjID(), assignments[0].getSrcID());
		assertEquals(3, assignments[0].getSrcKind());

		call(null, "deleteCFieldValue", session, id);
		assertEquals(0, call(CFieldValue[].class, "getCFieldValues", session, objID).length);
	}

	@Test
	public void positionsOfTheCurrentProject() throws Exception {
		String session = login();
		Project project = openProject(session);
		long classID = createClass(session, project.getID(), "Car");
		long objID = createObject(session, classID, "herbie");

		// Cast to Object so the array is passed as one argument rather than spread over call's
		// varargs.
		call(null, "updatePositions", session, (Object) new Position[] { new Position(objID, 120, 45) });
		Position[] positions = call(Position[].class, "getPositionsByProject", session);
		assertEquals(2, positions.length);
		for (Position p : positions) {
			if (p.getObjID() == objID) {
				assertEquals(120, p.getX());
				assertEquals(45, p.getY());
			} else {
				// The other position is the actor's, left at 0.
				assertEquals(project.getActorObjID(), p.getObjID());
				assertEquals(0, p.getX());
			}
		}
		// another project's positions are not listed
		openProject(session);
		// The newly opened project holds only its own actor.
		assertEquals(1, call(Position[].class, "getPositionsByProject", session).length);
	}
}
