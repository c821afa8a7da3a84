package edu.priletra.nanslo.node;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class LabReportTest extends NodeTestBase {
	private final Date now = new Date();

	@Test
	public void reportListsEndedSessionsOnceUnlessResent() throws Exception {
		Date start = new Date(now.getTime() - 2 * HOUR), end = new Date(now.getTime() - HOUR);
		assign(new Date(now.getTime() - 3 * HOUR), assignment("stud1", 1, 101, "testLabAdGroup", "lv1", start, end, "Passw0rd!x"),
				assignment("stud2", 2, 101, "testLabAdGroup", "lv1", start, end, "Passw0rd!y"));
		postJson("/systemaccess", "{\"loginName\":\"stud1\",\"loginTime\":\"" + utc(new Date(start.getTime() + 60000))
				+ "\",\"eventType\":\"LOGON\"}");
		postJson("/labsession/smartgwt", "{\"operationType\":\"update\",\"data\":{\"id\":1,\"comments\":[],\"records\":["
				+ "{\"id\":1,\"comments\":[{\"comment\":\"late\"}]},{\"id\":2,\"comments\":[]}]}}");

		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String range = "\"startTime\":\"" + f.format(new Date(now.getTime() - 4 * HOUR)) + "\",\"endTime\":\""
				+ f.format(now) + "\"";
		postJson("/labreport", "{" + range + "}").andExpect(jsonPath("$.status").value("OK"))
				.andExpect(jsonPath("$.userLabReports", hasSize(2)))
				.andExpect(jsonPath("$.userLabReports[?(@.userId == 1)].comment", hasItem("late")))
				.andExpect(jsonPath("$.userLabReports[?(@.userId == 1)].firstLoginTime", hasItem(f.format(new Date(start.getTime() + 60000)))));
		postJson("/labreport", "{" + range + "}").andExpect(jsonPath("$.userLabReports", hasSize(0)));
		postJson("/labreport", "{" + range + ",\"resend\":true}").andExpect(jsonPath("$.userLabReports", hasSize(2)));

		mvc.perform(get("/labreport").param("start", f.format(new Date(now.getTime() - 4 * HOUR))).param("end", f.format(now)))
				.andExpect(content().string(containsString("Lab Session id 101")))
				.andExpect(content().string(containsString("Student loginName stud2")));
	}
}
