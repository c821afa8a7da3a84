/*
 * Checks the student login page at /login, which takes a lab session id and a user id but no node
 * time, so sessions are placed around the real current time. A login inside the lab is expected to
 * set logon hours, add the account to the lab group, record an ATTEMPT event and forward to the
 * redirect view. A login before or after the lab shows tooEarly or tooLate, and an unknown user or
 * session shows error.
 */
package edu.priletra.nanslo.node;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import edu.priletra.nanslo.node.spring.service.TestLdapTemplate;

import java.util.Date;

import javax.naming.directory.Attributes;

import org.junit.Test;
import org.springframework.test.web.servlet.ResultActions;

public class StudentLoginTest extends NodeTestBase {
	private final Date now = new Date();

	private ResultActions login(long labSessionId, long userId) throws Exception {
		return mvc.perform(get("/login").param("labsessionid", "" + labSessionId).param("userid", "" + userId));
	}

	@Test
	public void loginDuringTheLabEnablesTheAccountAndRedirects() throws Exception {
		// Assigned at a node time two hours back, when the session from now - 1 h to now + 1 h was
		// still in the future; it is running at login.
		assign(new Date(now.getTime() - 2 * HOUR), assignment("stud1", 1, 101, "testLabAdGroup", "lv1",
				new Date(now.getTime() - HOUR), new Date(now.getTime() + HOUR), "Passw0rd!x"));

		login(101, 1).andExpect(view().name("redirectLab")).andExpect(forwardedUrl("/WEB-INF/views/redirectLab.jsp"))
				.andExpect(model().attribute("url", "http://localhost:8080/lab"));

		// The account is stored under this distinguished name.
		Attributes user = TestLdapTemplate.ldap.get("cn=stud1,ou=nanslo users,ou=nanslo");
		assertNotNull(user.get("logonHours"));
		// memberOf holds the group's distinguished name in lower case.
		assertTrue(user.get("memberOf").contains("cn=testlabadgroup,ou=citrix,ou=nanslo groups,ou=nanslo"));
		mvc.perform(get("/userlabrecord")).andExpect(jsonPath("$[0].accessEvents[0].eventType").value("ATTEMPT"));

		// a group that the directory no longer has: no redirect to the lab
		mvc.perform(post("/ldap/groups/labGroupY"));
		assign(new Date(now.getTime() - 2 * HOUR), assignment("stud2", 2, 102, "labGroupY", "lv2",
				new Date(now.getTime() - HOUR), new Date(now.getTime() + HOUR), "Passw0rd!x"));
		// The group existed when assigned but is removed before login, so adding stud2 to it
		// fails.
		TestLdapTemplate.ldap.remove("cn=labgroupy,ou=citrix,ou=nanslo groups,ou=nanslo");
		try {
			// The failure surfaces as an exception out of perform, and its cause holds the
			// message.
			login(102, 2);
			fail();
		} catch (Exception e) {
			assertThat(e.getCause().getMessage(), containsString("Unable to add user stud2 to group labGroupY"));
		}
	}

	@Test
	public void loginOutsideTheLabShowsItsPage() throws Exception {
		Date earlyStart = new Date(now.getTime() + HOUR);
		assign(now, assignment("early", 1, 101, "testLabAdGroup", "lv1", earlyStart, new Date(now.getTime() + 2 * HOUR), "Passw0rd!x"));
		// This session ended an hour ago; it was assigned at a node time when it was still in the
		// future.
		assign(new Date(now.getTime() - 3 * HOUR), assignment("late", 2, 102, "testLabAdGroup", "lv2",
				new Date(now.getTime() - 2 * HOUR), new Date(now.getTime() - HOUR), "Passw0rd!y"));

		login(101, 1).andExpect(view().name("tooEarly")).andExpect(model().attributeExists("startDate", "endDate"));
		login(102, 2).andExpect(view().name("tooLate")).andExpect(model().attributeExists("startDate", "endDate"));
		// User 99 and session 999 have no matching schedule, so both show the error view.
		login(101, 99).andExpect(view().name("error"))
				.andExpect(model().attribute("message", containsString("not scheduled for any labs")));
		login(999, 1).andExpect(view().name("error"));
		// Only the early and late logins record an ATTEMPT; the two error logins add none.
		mvc.perform(get("/userlabrecord")).andExpect(jsonPath("$[*].accessEvents[*].eventType", hasSize(2)))
				.andExpect(jsonPath("$[*].accessEvents[*].eventType", everyItem(containsString("ATTEMPT"))));
	}
}
