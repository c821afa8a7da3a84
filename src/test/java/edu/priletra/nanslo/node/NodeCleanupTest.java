/*
 * Exercises the node cleanup endpoint, which takes users by lab session id and user id and, per
 * user, disables or removes the directory account, marks records cleaned up and, when asked,
 * removes the user from the node database. Tests first create past, running and future sessions
 * through assign at chosen node times, then inspect the in-memory directory through
 * TestLdapTemplate.ldap and the REST listings. The last test writes lab data files straight
 * through Hibernate to check the age cutoff applied to lab data.
 */
package edu.priletra.nanslo.node;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import edu.priletra.nanslo.node.spring.model.LabDataFile;
import edu.priletra.nanslo.node.spring.model.LabSession;
import edu.priletra.nanslo.node.spring.service.TestLdapTemplate;

import java.util.Date;

import javax.naming.directory.Attributes;

import org.hibernate.Session;
import org.junit.Test;

public class NodeCleanupTest extends NodeTestBase {
	private final Date now = new Date();

	/**
	 * Scans distinguished names for the prefix cn=login followed by a comma, so stud1 never
	 * matches stud10; returns null when the user has no entry, which the tests use as proof of
	 * removal.
	 */
	private Attributes directoryUser(String login) {
		for (String dn : TestLdapTemplate.ldap.keySet()) {
			if (dn.startsWith("cn=" + login + ",")) {
				return TestLdapTemplate.ldap.get(dn);
			}
		}
		return null;
	}

	@Test
	public void cleanupRemovesDisablesAndMarksRecords() throws Exception {
		// earlier is now - 3 h, used as node time so session 301 (now - 2 h to now - 1 h) is still
		// in the future when assigned but lies in the past at cleanup.
		Date earlier = new Date(now.getTime() - 3 * HOUR);
		// stud10's session 304 runs until now + 1 h, so it is under way during cleanup.
		assign(earlier, assignment("stud1", 1, 301, "testLabAdGroup", "lv1", new Date(now.getTime() - 2 * HOUR),
				new Date(now.getTime() - HOUR), "Passw0rd!x"),
				assignment("stud2", 2, 301, "testLabAdGroup", "lv1", new Date(now.getTime() - 2 * HOUR),
						new Date(now.getTime() - HOUR), "Passw0rd!y"),
				assignment("stud10", 10, 304, "testLabAdGroup", "lv3", new Date(now.getTime() - 2 * HOUR),
						new Date(now.getTime() + HOUR), "Passw0rd!y"))
				.andExpect(jsonPath("$.status").value("OK"));
		// stud10 is in the group now; stud1 is not, and is taken out of it without error
		mvc.perform(get("/login?labsessionid=304&userid=10"));
		// stud1 also gets a future session 302, which is why cleanup only disables stud1 rather
		// than removing it; stud3 gets future session 303.
		assign(now, assignment("stud1", 1, 302, "testLabAdGroup", "lv1", new Date(now.getTime() + 2 * HOUR),
				new Date(now.getTime() + 3 * HOUR), "Passw0rd!x"),
				assignment("stud3", 3, 303, "testLabAdGroup", "lv2", new Date(now.getTime() + 2 * HOUR),
						new Date(now.getTime() + 3 * HOUR), "Passw0rd!z"))
				.andExpect(jsonPath("$.status").value("OK"));

		// stud1 and stud2 are cleaned up for past session 301; stud3 is named for its future
		// session 303 with remove set.
		postJson("/nodecleanup", "{\"users\":[{\"labSessionId\":301,\"userId\":1},{\"labSessionId\":301,\"userId\":2},"
				+ "{\"labSessionId\":303,\"userId\":3,\"remove\":true}]}")
				.andExpect(jsonPath("$.status").value("OK"))
				.andExpect(jsonPath("$.details", allOf(containsString("stud1 has been disabled until a later time"),
						containsString("stud2 has been removed from Active Directory"),
						containsString("stud3 has been removed from Active Directory and has been removed from node database"))));

		// stud1's entry stays in the directory, but its userAccountControl must read 66050, the
		// same value checked after a late LOGOFF in SystemAccessEventTest.
		assertEquals("66050", directoryUser("stud1").get("userAccountControl").get());
		// stud2 and stud3 have no directory entry left.
		assertNull(directoryUser("stud2"));
		assertNull(directoryUser("stud3"));
		// Five records were made (two in 301, and one each in 302, 303 and 304); stud3's record
		// goes with its user, leaving four, and only the two 301 records are flagged cleanedUp.
		mvc.perform(get("/userlabrecord")).andExpect(jsonPath("$", hasSize(4)))
				.andExpect(jsonPath("$[?(@.cleanedUp == true)].user.loginName", containsInAnyOrder("stud1", "stud2")));
	}

	@Test
	public void unknownUserOrSessionFailsWithReport() throws Exception {
		// Session 301 here lies in the future, so it is no past session for stud1.
		assign(now, assignment("stud1", 1, 301, "testLabAdGroup", "lv1", new Date(now.getTime() + HOUR),
				new Date(now.getTime() + 2 * HOUR), "Passw0rd!x"));
		// An unknown user id 99 and a not-yet-past session are both reported in one ERROR reply,
		// so one failure does not stop the next entry from being checked.
		postJson("/nodecleanup", "{\"users\":[{\"labSessionId\":301,\"userId\":99},{\"labSessionId\":301,\"userId\":1}]}")
				.andExpect(jsonPath("$.status").value("ERROR"))
				.andExpect(jsonPath("$.details", allOf(containsString("FAIL: userid 99 does not exist"),
						containsString("FAIL: a past session for Labsessionid 301 does not exist for user stud1"))));
		// The failed cleanup leaves one error report and does not touch stud1's directory account.
		mvc.perform(get("/errorreport")).andExpect(jsonPath("$", hasSize(1)));
		assertFalse(directoryUser("stud1") == null);
	}

	@Test
	public void labDataOlderThan36HoursIsDropped() throws Exception {
		assign(now, assignment("stud1", 1, 301, "testLabAdGroup", "lv1", new Date(now.getTime() + HOUR),
				new Date(now.getTime() + 2 * HOUR), "Passw0rd!x"));
		// Its own Hibernate session and a commit make the rows visible to the request the endpoint
		// handles afterwards.
		Session s = sessionFactory.openSession();
		s.beginTransaction();
		// uniqueResult is sound here because the emptied database holds only the one session just
		// assigned.
		LabSession session = (LabSession) s.createQuery("from LabSession").uniqueResult();
		// Ages of 37 h and 35 h fall on either side of the 36-hour cutoff.
		for (long age : new long[] { 37 * HOUR, 35 * HOUR }) {
			LabDataFile f = new LabDataFile();
			f.setParent(session);
			f.setDataName("age" + age);
			f.setCreatedDate(new Date(now.getTime() - age));
			s.save(f);
		}
		s.getTransaction().commit();
		s.close();

		// An empty user list still runs the lab data pass.
		postJson("/nodecleanup", "{\"users\":[]}").andExpect(jsonPath("$.status").value("OK"));
		// Only the 35-hour file survives; its name is "age" plus the age in milliseconds, 35 ×
		// 3,600,000 = 126,000,000.
		mvc.perform(get("/labdata/alldata")).andExpect(jsonPath("$.dataFileList", hasSize(1)))
				.andExpect(jsonPath("$.dataFileList[0].dataName").value("age" + 35 * HOUR));
	}
}
