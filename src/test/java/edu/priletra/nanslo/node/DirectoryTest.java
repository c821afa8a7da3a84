package edu.priletra.nanslo.node;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.hasItems;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.Date;

import org.junit.Test;

/** Directory administration against the stand-in directory (job 8). */
public class DirectoryTest extends NodeTestBase {

	@Test
	public void groupsUsersAndCleanup() throws Exception {
		mvc.perform(post("/ldap/groups/labGroupX")).andExpect(content().string("labGroupX"));
		mvc.perform(get("/ldap/groups")).andExpect(jsonPath("$", hasItems("testLabAdGroup", "labGroupX")));
		Date now = new Date();
		assign(new Date(now.getTime() - 2 * HOUR), assignment("stud1", 1, 101, "labGroupX", "lv1",
				new Date(now.getTime() - HOUR), new Date(now.getTime() + HOUR), "Passw0rd!x"));
		mvc.perform(get("/login?labsessionid=101&userid=1"));
		mvc.perform(get("/ldap/users")).andExpect(jsonPath("$[0].pseudonym").value("Pstud1"))
				.andExpect(jsonPath("$[0].groups[0]").value("cn=labgroupx,ou=citrix,ou=nanslo groups,ou=nanslo"));
		mvc.perform(get("/ldap/cleanup?user=all")).andExpect(content().string(containsString("Removed 1 users")));
		mvc.perform(get("/ldap/users")).andExpect(jsonPath("$[0].groups", hasSize(0)));
	}
}
