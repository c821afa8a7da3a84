/*
 * Before each test, two students are put in labs that are running now, stud1 on lv1 in session 201
 * and stud2 on lv2 in session 202. Three files are then saved: two from lv1 and one from lv2, and
 * their ids are kept. The tests then exercise the lab data endpoints for saving, listing,
 * downloading, zipping, mailing and deleting. Mail is caught by a GreenMail SMTP server that runs
 * only during that test. Each check shows that a student sees only the files of their own session.
 */
package edu.priletra.nanslo.node;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.web.servlet.ResultActions;

public class LabDataTest extends NodeTestBase {
	/**
	 * PNG is saved with type image/png and compared raw after download and mailing.
	 */
	static final byte[] TEXT = "time,temp\n0,21.5\n".getBytes(), PNG = { (byte) 0x89, 'P', 'N', 'G', 13, 10 };
	/**
	 * JUnit 4 builds a new instance per test, so each test has its own now.
	 */
	long now = System.currentTimeMillis();
	int txt, png, other;

	/** stud1 on lv1 (session 201) and stud2 on lv2 (session 202) are in a lab now; both computers saved data. */
	@Before
	public void labsWithData() throws Exception {
		// The window runs from half an hour ago to an hour ahead; the assignments are posted as of
		// an hour ago.
		Date start = new Date(now - HOUR / 2), end = new Date(now + HOUR);
		assign(new Date(now - HOUR), assignment("stud1", 1, 201, "testLabAdGroup", "lv1", start, end, "Passw0rd!x"),
				assignment("stud2", 2, 202, "testLabAdGroup", "lv2", start, end, "Passw0rd!y"));
		txt = id(save("lv1", "readings.txt", "text/plain", TEXT));
		png = id(save("lv1", "plot", "image/png", PNG));
		other = id(save("lv2", "other.txt", "text/plain", TEXT));
	}

	ResultActions save(String computer, String name, String type, byte[] data) throws Exception {
		// The nowDate parameter gives the time the save is made for; the bytes go base64-encoded
		// in JSON.
		return postJson("/labdata?nowDate=" + now, String.format("{\"labViewComputer\":\"%s\",\"labDataLabel\":\"%s\","
				+ "\"contentType\":\"%s\",\"labData\":\"%s\"}", computer, name, type, Base64.getEncoder().encodeToString(data)));
	}

	static int id(ResultActions r) throws Exception {
		// JsonPath yields an Integer here, which is unboxed to int.
		return JsonPath.read(r.andReturn().getResponse().getContentAsString(), "$.id");
	}

	@Test
	public void saveAnswersFileWithoutBytesOr404WithoutSession() throws Exception {
		// The answer describes the saved file but omits its bytes.
		save("lv1", "more.txt", "text/plain", TEXT).andExpect(jsonPath("$.dataName").value("more.txt"))
				.andExpect(jsonPath("$.data").doesNotExist());
		// lv9 has no session, so the save is refused with 404.
		save("lv9", "x.txt", "text/plain", TEXT).andExpect(status().isNotFound());
	}

	@Test
	public void listsOwnSessionsFilesAndAll() throws Exception {
		// stud1 gets only lv1's two files, in save order, each tagged with session id 201 as a
		// string.
		mvc.perform(get("/labdata").param("username", "stud1").param("nowDate", "" + now))
				.andExpect(jsonPath("$.dataFileList[*].dataName", contains("readings.txt", "plot")))
				.andExpect(jsonPath("$.labSessionIds", contains("201", "201")));
		mvc.perform(get("/labdata/alldata")).andExpect(jsonPath("$.dataFileList", hasSize(3)));

		// a short lab that ended within the last hour
		assign(new Date(now - HOUR), assignment("stud3", 3, 203, "testLabAdGroup", "lv3", new Date(now - HOUR / 2 - 600000),
				new Date(now - HOUR / 3), "Passw0rd!z"));
		// Saved half an hour ago, while that lab was running.
		postJson("/labdata?nowDate=" + (now - HOUR / 2), "{\"labViewComputer\":\"lv3\",\"labDataLabel\":\"short.txt\",\"contentType\":\"text/plain\",\"labData\":\"MQ==\"}");
		// The file is still listed although the lab ended 20 minutes before now.
		mvc.perform(get("/labdata").param("username", "stud3").param("nowDate", "" + now))
				.andExpect(jsonPath("$.dataFileList[*].dataName", contains("short.txt")));
	}

	@Test
	public void downloadsOneFileWithNameOrAnswers400And404() throws Exception {
		mvc.perform(get("/labdata/" + txt)).andExpect(content().contentType("text/plain"))
				.andExpect(header().string("Content-Disposition", "attachment; filename=readings.txt"))
				.andExpect(content().bytes(TEXT));
		// plot gains .png from its content type, while readings.txt keeps its own name.
		mvc.perform(get("/labdata/" + png)).andExpect(content().bytes(PNG))
				.andExpect(header().string("Content-Disposition", "attachment; filename=plot.png"));
		// A non-numeric id gives 400; an unknown numeric id gives 404.
		mvc.perform(get("/labdata/abc")).andExpect(status().isBadRequest());
		mvc.perform(get("/labdata/99999")).andExpect(status().isNotFound());
	}

	@Test
	public void zipHoldsChosenFilesOfOwnSession() throws Exception {
		// The request lists stud2's file too, yet only stud1's two files come back.
		byte[] zip = mvc.perform(get("/labdata/zip-stud1," + txt + "," + png + "," + other))
				.andExpect(content().contentType("application/zip")).andReturn().getResponse().getContentAsByteArray();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		List<String> names = new ArrayList<String>();
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			names.add(e.getName());
		}
		// Zip entries keep the saved names, so plot has no extension here.
		assertEquals("[readings.txt, plot]", names.toString());
	}

	@Test
	public void mailsOwnFilesAsAttachments() throws Exception {
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP);
		mail.start();
		try {
			String to = "\"emails\":[\"s1@example.com\"]";
			// One of the three ids belongs to stud2.
			postJson("/labdata/email?username=stud1", "{\"ids\":[" + txt + "," + png + "," + other + "]," + to + "}")
					.andExpect(jsonPath("$.statusString").value("email was sent"));
			postJson("/labdata/email?username=stud1", "{\"ids\":[]," + to + "}")
					.andExpect(jsonPath("$.statusString").value("No data or addresses to send to"));
			// Without emails, the request is refused the same way as with no ids.
			postJson("/labdata/email?username=stud1", "{\"ids\":[" + txt + "]}")
					.andExpect(jsonPath("$.statusString").value("No data or addresses to send to"));
			MimeMessage[] got = mail.getReceivedMessages();
			// Only the first request sent mail.
			assertEquals(1, got.length);
			MimeMultipart parts = (MimeMultipart) got[0].getContent();
			// Three parts: one before the two attachments, with stud2's file left out.
			assertEquals(3, parts.getCount());
			assertEquals("readings.txt", parts.getBodyPart(1).getFileName());
			assertArrayEquals(PNG, IOUtils.toByteArray(parts.getBodyPart(2).getInputStream()));
		} finally {
			mail.stop();
		}
	}

	@Test
	public void deletesByIdOrDate() throws Exception {
		// Answers with the count removed; a second delete of the same id gives 404.
		mvc.perform(delete("/labdata/" + other)).andExpect(content().string("1"));
		mvc.perform(delete("/labdata/" + other)).andExpect(status().isNotFound());
		// A cut-off an hour ahead catches the two files left.
		mvc.perform(delete("/labdata").param("beforeDate", "" + (now + HOUR)))
				.andExpect(content().string("2 lab data records were removed"));
	}
}
