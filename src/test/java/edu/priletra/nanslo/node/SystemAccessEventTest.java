/*
 * Posts system access events, each with a login name, time and event type, to /systemaccess and
 * checks where the node stores them. Events are expected on the user's record for the session the
 * time falls in, and a LOGOFF shortly after a lab has ended is expected to disable the directory
 * account. An unknown login name still gets status OK, with a note in the details.
 */
package edu.priletra.nanslo.node;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import edu.priletra.nanslo.node.spring.service.TestLdapTemplate;

import java.util.Date;

import org.junit.Test;
import org.springframework.test.web.servlet.ResultActions;

public class SystemAccessEventTest extends NodeTestBase {
	private final Date now = new Date();

	private ResultActions event(String login, Date time, String type) throws Exception {
		// Event times use the same UTC format as assignment times.
		return postJson("/systemaccess",
				String.format("{\"loginName\":\"%s\",\"loginTime\":\"%s\",\"eventType\":\"%s\"}", login, utc(time), type));
	}

	@Test
	public void eventsAreStoredOnTheOverlappingRecord() throws Exception {
		assign(now, assignment("stud1", 1, 101, "testLabAdGroup", "lv1", new Date(now.getTime() + HOUR),
				new Date(now.getTime() + 3 * HOUR), "Passw0rd!x"));
		// 65 and 66 minutes after now fall inside session 101, which runs from now + 1 h to now +
		// 3 h; the LOGOFF at now + 2 h does too.
		event("stud1", new Date(now.getTime() + 65 * 60000), "ATTEMPT").andExpect(jsonPath("$.status").value("OK"));
		event("stud1", new Date(now.getTime() + 66 * 60000), "LOGON").andExpect(jsonPath("$.status").value("OK"));
		event("stud1", new Date(now.getTime() + 2 * HOUR), "LOGOFF").andExpect(jsonPath("$.status").value("OK"));
		// An unknown login is not an error: status stays OK and details explain.
		event("nobody", new Date(now.getTime() + 2 * HOUR), "LOGON").andExpect(jsonPath("$.status").value("OK"))
				.andExpect(jsonPath("$.details", containsString("No user in node")));

		// All three events land on the single record.
		mvc.perform(get("/userlabrecord")).andExpect(jsonPath("$[0].accessEvents", hasSize(3)))
				.andExpect(jsonPath("$[0].accessEvents[*].eventType", containsInAnyOrder("ATTEMPT", "LOGON", "LOGOFF")));
	}

	@Test
	public void logoffAfterTheLabDisablesTheAccount() throws Exception {
		// stud1's lab ran from now - 2 h to now - 1 h, stud2's from now - 40 min to now - 20 min.
		assign(new Date(now.getTime() - 3 * HOUR), assignment("stud1", 1, 101, "testLabAdGroup", "lv1",
				new Date(now.getTime() - 2 * HOUR), new Date(now.getTime() - HOUR), "Passw0rd!x"),
				assignment("stud2", 2, 102, "testLabAdGroup", "lv2", new Date(now.getTime() - 40 * 60000),
						new Date(now.getTime() - 20 * 60000), "Passw0rd!x"));
		// stud1 logs off at now - 50 min, ten minutes after its lab ended.
		event("stud1", new Date(now.getTime() - 50 * 60000), "LOGOFF").andExpect(jsonPath("$.status").value("OK"))
				.andExpect(jsonPath("$.details", containsString("Logged LOGOFF")));
		// a short lab that ended within the hour before the logoff
		event("stud2", new Date(now.getTime() - 10 * 60000), "LOGOFF").andExpect(jsonPath("$.details", containsString("Logged LOGOFF")));
		// Each LOGOFF is stored once, one on each record.
		mvc.perform(get("/userlabrecord")).andExpect(jsonPath("$[*].accessEvents[*]", hasSize(2)));
		// Every student account must read 66050 in userAccountControl after its LOGOFF.
		for (String dn : TestLdapTemplate.ldap.keySet()) {
			if (dn.startsWith("cn=stud")) {
				assertEquals("66050", TestLdapTemplate.ldap.get(dn).get("userAccountControl").get());
			}
		}
	}
}
