package edu.priletra.nanslo.node;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.Date;

import org.junit.Test;

public class NodeAssignmentTest extends NodeTestBase {

	@Test
	public void assignmentCreatesSessionUsersAndMessage() throws Exception {
		Date now = new Date();
		Date start = new Date(now.getTime() + HOUR), end = new Date(now.getTime() + 3 * HOUR);
		assign(now, assignment("stud1", 1, 101, "testLabAdGroup", "lv1", start, end, "Passw0rd!x"),
				assignment("stud2", 2, 101, "testLabAdGroup", "lv1", start, end, "Passw0rd!y"))
				.andExpect(jsonPath("$.status").value("OK"));

		mvc.perform(get("/labsession")).andExpect(jsonPath("$", hasSize(1)))
				.andExpect(jsonPath("$[0].labSessionId").value(101))
				.andExpect(jsonPath("$[0].records", hasSize(2)));
		mvc.perform(get("/user")).andExpect(jsonPath("$[*].loginName", containsInAnyOrder("stud1", "stud2")));
		mvc.perform(get("/message")).andExpect(jsonPath("$[0].message", containsString("stud2")));
		mvc.perform(get("/ldap/users")).andExpect(jsonPath("$[*].loginUserName", hasItem("stud1")));
	}
}
