/*
 * The first test builds a session that ended an hour ago with two students. One student logs on
 * and gets a comment. The test checks that the report lists each student once, then nothing on
 * repeat unless resend is set, and that the text report names the session and students. The second
 * test prints four reports on four threads at once. It checks that every print matches the text
 * the same report gave alone, so shared formatting state cannot mix their dates.
 */
package edu.priletra.nanslo.node;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import edu.priletra.nanslo.node.spring.message.LabSessionReport;
import edu.priletra.nanslo.node.spring.message.LabSessionStudent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class LabReportTest extends NodeTestBase {
	private final Date now = new Date();

	@Test
	public void reportListsEndedSessionsOnceUnlessResent() throws Exception {
		// The session ran from two hours ago to one hour ago, so it has ended.
		Date start = new Date(now.getTime() - 2 * HOUR), end = new Date(now.getTime() - HOUR);
		assign(new Date(now.getTime() - 3 * HOUR), assignment("stud1", 1, 101, "testLabAdGroup", "lv1", start, end, "Passw0rd!x"),
				assignment("stud2", 2, 101, "testLabAdGroup", "lv1", start, end, "Passw0rd!y"));
		// A logon one minute after start becomes stud1's first login time.
		postJson("/systemaccess", "{\"loginName\":\"stud1\",\"loginTime\":\"" + utc(new Date(start.getTime() + 60000))
				+ "\",\"eventType\":\"LOGON\"}");
		// Saves comment "late" on record 1 and none on record 2 of session 1.
		postJson("/labsession/smartgwt", "{\"operationType\":\"update\",\"data\":{\"id\":1,\"comments\":[],\"records\":["
				+ "{\"id\":1,\"comments\":[{\"comment\":\"late\"}]},{\"id\":2,\"comments\":[]}]}}");

		// Local-time format matching the report's date text.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String range = "\"startTime\":\"" + f.format(new Date(now.getTime() - 4 * HOUR)) + "\",\"endTime\":\""
				+ f.format(now) + "\"";
		postJson("/labreport", "{" + range + "}").andExpect(jsonPath("$.status").value("OK"))
				.andExpect(jsonPath("$.userLabReports", hasSize(2)))
				.andExpect(jsonPath("$.userLabReports[?(@.userId == 1)].comment", hasItem("late")))
				.andExpect(jsonPath("$.userLabReports[?(@.userId == 1)].firstLoginTime", hasItem(f.format(new Date(start.getTime() + 60000)))));
		// The same range again is empty, since those sessions were already reported.
		postJson("/labreport", "{" + range + "}").andExpect(jsonPath("$.userLabReports", hasSize(0)));
		postJson("/labreport", "{" + range + ",\"resend\":true}").andExpect(jsonPath("$.userLabReports", hasSize(2)));

		mvc.perform(get("/labreport").param("start", f.format(new Date(now.getTime() - 4 * HOUR))).param("end", f.format(now)))
				.andExpect(content().string(containsString("Lab Session id 101")))
				.andExpect(content().string(containsString("Student loginName stud2")));
	}

	@Test
	public void reportsPrintedAtOnceKeepTheirDates() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Boolean>> same = new ArrayList<Future<Boolean>>();
		for (int i = 1; i <= 4; i++) {
			final LabSessionReport report = new LabSessionReport();
			report.setLabSessionId(100L + i);
			// i * 26 hours plus i * 61 seconds gives each report a different day, hour and minute.
			report.setScheduledLabStartTime(new Date(now.getTime() + i * 26 * HOUR + i * 61000));
			report.setScheduledLabEndTime(new Date(now.getTime() + i * 27 * HOUR));
			report.setStudents(new ArrayList<LabSessionStudent>());
			// Printed alone first, as the reference text.
			final String alone = report.printReport();
			same.add(pool.submit(() -> {
				// 2000 reprints per report while the other threads print theirs.
				for (int n = 0; n < 2000; n++) {
					if (!alone.equals(report.printReport())) {
						return false;
					}
				}
				return true;
			}));
		}
		for (Future<Boolean> f : same) {
			// get rethrows any exception from the task wrapped in ExecutionException.
			assertTrue(f.get());
		}
		pool.shutdown();
	}
}
