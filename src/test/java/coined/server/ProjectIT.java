/*
 * Integration tests for projects. Creating a project seeds it with an Actor class and a theActor
 * object, and the project list comes back in name order. Opening a project records one membership
 * and the user's online status, and its active object starts unset. Names carry a unique prefix so
 * projects made by other tests can be filtered out.
 */
package coined.server;

import static coined.server.Client.*;
import static org.junit.Assert.*;

import coined.server.model.CClass;
import coined.server.model.CObject;
import coined.server.model.Project;
import coined.server.model.ProjectStatus;
import coined.server.model.User;
import coined.server.model.UserStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProjectIT {

	@Test
	public void createProjectWithActor() throws Exception {
		String session = login();
		String prefix = unique("p");
		// Created in reverse name order so the listing check below shows the server sorts by name,
		// not by creation.
		Project second = new Project();
		second.setName(prefix + "b");
		// createProject returns the stored project, with its ID and actor object filled in.
		second = call(Project.class, "createProject", session, second);
		Project first = new Project();
		first.setName(prefix + "a");
		first.setComment("the first");
		first = call(Project.class, "createProject", session, first);

		assertTrue(first.getID() > 0);
		Project read = call(Project.class, "getProjectByID", session, first.getID());
		assertEquals(prefix + "a", read.getName());
		assertEquals("the first", read.getComment());
		assertEquals(first.getActorObjID(), read.getActorObjID());

		CObject actor = call(CObject.class, "getCObjectByID", session, read.getActorObjID());
		assertEquals("theActor", actor.getName());
		CClass[] classes = call(CClass[].class, "getCClasssByProject", session, first.getID());
		assertEquals(1, classes.length);
		assertEquals("Actor", classes[0].getName());
		assertEquals(classes[0].getID(), actor.getClassID());

		List<String> names = new ArrayList<String>();
		// getProjects may list other tests' projects; the prefix keeps just these two.
		for (Project p : call(Project[].class, "getProjects", session)) {
			if (p.getName().startsWith(prefix))
				names.add(p.getName());
		}
		assertEquals(java.util.Arrays.asList(prefix + "a", prefix + "b"), names);
	}

	@Test
	public void openProjectMembersAndStatus() throws Exception {
		User user = createUser();
		String session = call(String.class, "loginUser", user.getNickName(), "pw");
		Project project = openProject(session);

		User[] members = call(User[].class, "getProjectMembers", session, project.getID());
		assertEquals(1, members.length);
		assertEquals(user.getNickName(), members[0].getNickName());

		// The status reflects the project opened last: online, with it as current project.
		UserStatus[] stati = call(UserStatus[].class, "getUserStatiByProject", session, project.getID());
		assertEquals(1, stati.length);
		assertTrue(stati[0].isOnline());
		assertEquals(project.getID(), stati[0].getCurProject());
		assertEquals(user.getNickName(), stati[0].getNickName());
	}

	@Test
	public void openingAProjectAgainKeepsOneMembership() throws Exception {
		String session = login();
		Project project = openProject(session);
		Project other = openProject(session);
		// Opening the same project again, also after another one, must not add a second
		// membership.
		call(null, "doUserOpenedProject", session, project.getID());
		call(null, "doUserOpenedProject", session, other.getID());
		call(null, "doUserOpenedProject", session, project.getID());

		assertEquals(1, call(User[].class, "getProjectMembers", session, project.getID()).length);
		// Counts the rows in the membership table itself, not only the members the server lists.
		assertEquals(1L, queryValue("SELECT COUNT(*) FROM c_user_project WHERE id_project=?", project.getID()));
	}

	@Test
	public void activeObjectAndProjectStatus() throws Exception {
		String session = login();
		Project project = openProject(session);
		// Before any setActiveObject both calls give -1.
		assertEquals(-1L, (long) call(Long.class, "getActiveObject", session, project.getID()));
		assertEquals(-1L, call(ProjectStatus.class, "getProjectStatus", session, project.getID()).getActiveObject());

		call(null, "setActiveObject", session, project.getID(), project.getActorObjID());
		assertEquals(project.getActorObjID(), (long) call(Long.class, "getActiveObject", session, project.getID()));
		ProjectStatus status = call(ProjectStatus.class, "getProjectStatus", session, project.getID());
		assertEquals(project.getActorObjID(), status.getActiveObject());
		assertEquals(project.getID(), status.getProjectID());
	}
}
