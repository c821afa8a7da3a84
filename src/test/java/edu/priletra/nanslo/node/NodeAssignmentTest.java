/*
 * Drives the node's assignment endpoint and checks what each assignment message leaves behind:
 * sessions with their records, users, stored messages, directory entries and error reports. Each
 * test posts at the fixed node time now through assign, then reads the results back over the REST
 * listings. The base class empties the database and directory first, so counts such as hasSize(1)
 * start from zero.
 */
package edu.priletra.nanslo.node;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.Date;

import org.junit.Test;

public class NodeAssignmentTest extends NodeTestBase {
	/**
	 * One instant shared by every assign call in a test, so the node judges past and future
	 * against the clock that start and end were built from.
	 */
	private final Date now = new Date();
	/**
	 * start is now + 1 h and end is now + 3 h: a future two-hour block that passes the time
	 * checks.
	 */
	private final Date start = new Date(now.getTime() + HOUR), end = new Date(now.getTime() + 3 * HOUR);

	@Test
	public void assignmentCreatesSessionUsersAndMessage() throws Exception {
		// Two students in one lab session id, 101, must end up as one session holding two records,
		// not as two sessions.
		assign(now, assignment("stud1", 1, 101, "testLabAdGroup", "lv1", start, end, "Passw0rd!x"),
				assignment("stud2", 2, 101, "testLabAdGroup", "lv1", start, end, "Passw0rd!y"))
				.andExpect(jsonPath("$.status").value("OK"));

		mvc.perform(get("/labsession")).andExpect(jsonPath("$", hasSize(1)))
				.andExpect(jsonPath("$[0].labSessionId").value(101))
				.andExpect(jsonPath("$[0].records", hasSize(2)));
		mvc.perform(get("/user")).andExpect(jsonPath("$[*].loginName", containsInAnyOrder("stud1", "stud2")));
		// The stored message holds the posted assignments; finding stud2, the second entry, shows
		// the whole list was kept.
		mvc.perform(get("/message")).andExpect(jsonPath("$[0].message", containsString("stud2")));
		// The assignment must also have created a directory account for stud1.
		mvc.perform(get("/ldap/users")).andExpect(jsonPath("$[*].loginUserName", hasItem("stud1")));

		// the same message again is a duplicate, not an overlap
		assign(now, assignment("stud1", 1, 101, "testLabAdGroup", "lv1", start, end, "Passw0rd!x"))
				.andExpect(jsonPath("$.status").value("OK"));
		// The resent assignment is matched to its existing record, so the count stays at 2 instead
		// of growing to 3.
		mvc.perform(get("/labsession")).andExpect(jsonPath("$[0].records", hasSize(2)));
	}

	@Test
	public void rejectedMessageListsEveryFailureAndStoresOnlyMessageAndReport() throws Exception {
		// past is now - 2 h, so s1 starts before the node time.
		Date past = new Date(now.getTime() - 2 * HOUR);
		// Each entry breaks one rule: s1 starts in the past, s2 passes end before start, s3 names
		// a group the directory lacks, s4 has a short password, and s5's password lacks the symbol
		// the accepted ones carry.
		assign(now, assignment("s1", 1, 201, "testLabAdGroup", "lv1", past, end, "Passw0rd!x"),
				assignment("s2", 2, 202, "testLabAdGroup", "lv2", end, start, "Passw0rd!x"),
				assignment("s3", 3, 203, "noSuchGroup", "lv3", start, end, "Passw0rd!x"),
				assignment("s4", 4, 204, "testLabAdGroup", "lv4", start, end, "weak"),
				assignment("s5", 5, 205, "testLabAdGroup", "lv5", start, end, "Passw0rdAb"))
				.andExpect(jsonPath("$.status").value("ERROR"))
				.andExpect(jsonPath("$.details", allOf(containsString("userid 1 with error Cannot create a lab session time in the past"),
						containsString("userid 2 with error Invalid lab session time block"),
						containsString("userid 3 with error Group noSuchGroup does not exist"),
						containsString("userid 4 with error Invalid password"),
						containsString("userid 5 with error Invalid password"))));

		// Nothing from the rejected message is kept except the message itself and one error
		// report, so a single bad entry rejects all five.
		mvc.perform(get("/labsession")).andExpect(jsonPath("$", hasSize(0)));
		mvc.perform(get("/user")).andExpect(jsonPath("$", hasSize(0)));
		mvc.perform(get("/message")).andExpect(jsonPath("$", hasSize(1)));
		mvc.perform(get("/errorreport")).andExpect(jsonPath("$", hasSize(1)))
				.andExpect(jsonPath("$[0].nodeResponseMessage", containsString("ERROR")));

		// a group made in the directory is then accepted
		postJson("/ldap/groups/labGroupB", "");
		// s3 resent alone with the new group is accepted, so its earlier failure came only from
		// the group.
		assign(now, assignment("s3", 3, 203, "labGroupB", "lv3", start, end, "Passw0rd!x"))
				.andExpect(jsonPath("$.status").value("OK"));
	}

	@Test
	public void demoAndOverlappingSessionsAreRejected() throws Exception {
		assign(now, assignment("stud1", 1, 101, "testLabAdGroup", "lv1", start, end, "Passw0rd!x"))
				.andExpect(jsonPath("$.status").value("OK"));
		// replace puts demoRequest:true before the only closing brace of the assignment JSON, so
		// it becomes a top-level field; lv1 already holds session 101 at that time.
		assign(now, assignment("stud2", 2, 101, "testLabAdGroup", "lv1", start, end, "Passw0rd!x")
				.replace("}", ",\"demoRequest\":true}"))
				.andExpect(jsonPath("$.details", containsString("already has a session for this time")));
		// Session 102 starts at now + 2 h, inside 101's block from now + 1 h to now + 3 h on the
		// same computer lv1, so it counts as an overlap.
		assign(now, assignment("stud2", 2, 102, "testLabAdGroup", "lv1", new Date(start.getTime() + HOUR), end, "Passw0rd!x"))
				.andExpect(jsonPath("$.details", containsString("session(s) that overlap(s)")));
		// Neither rejected message changed the data: still one session with one record.
		mvc.perform(get("/labsession")).andExpect(jsonPath("$", hasSize(1)))
				.andExpect(jsonPath("$[0].records", hasSize(1)));
	}
}
