package edu.priletra.nanslo.node;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;

/**
 * The admin screen (GWT Main with the SmartGWT stand-in) in headless Chromium, against the node
 * that the build starts, logged in as the run's technician.
 */
public class AdminScreenIT {
	private static final String NODE = System.getProperty("node.url", "http://localhost:8089");

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void screenShowsTheLoggedInTechnicianAndTodaysSessions() throws Exception {
		Date now = new Date();
		long hour = 3600 * 1000L;
		String message = "{\"assignments\":["
				+ NodeTestBase.assignment("itstud1", 901, 901, "testLabAdGroup", "itlabview", new Date(now.getTime() - hour),
						new Date(now.getTime() + hour), "Passw0rd!x")
				+ "," + NodeTestBase.assignment("itstud2", 902, 901, "testLabAdGroup", "itlabview",
						new Date(now.getTime() - hour), new Date(now.getTime() + hour), "Passw0rd!y") + "]}";
		HttpURLConnection c = (HttpURLConnection) new URL(NODE + "/rest/nodeassignment?now=" + (now.getTime() - 2 * hour)).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(message.getBytes(StandardCharsets.UTF_8));
		}
		assertThat(read(c.getInputStream()), containsString("\"OK\""));

		Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
				"--disable-background-networking", "--disable-component-update", "--disable-sync",
				"--user-data-dir=target/chromium-profile", "--virtual-time-budget=20000", "--dump-dom",
				NODE.replace("://", "://labtech:labtech@") + "/").redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String dom = read(chromium.getInputStream());
		chromium.waitFor();

		assertThat(dom, containsString("Logged in: labtech"));
		assertThat(dom, containsString("itlabview"));
		assertThat(dom, containsString("testLabAdGroup"));
	}
}
