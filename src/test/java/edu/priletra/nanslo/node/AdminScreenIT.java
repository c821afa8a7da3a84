/*
 * End-to-end check against an already running node. It first posts two student assignments over
 * plain HTTP. It then renders pages in a headless Chromium process and asserts on the dumped DOM.
 * The test needs a chromium executable on the path, the built module under target/gwt-webapp/main
 * and src/main/webapp/index.html. The second page is a copy of index.html with the test script
 * added, written into the module directory.
 */
package edu.priletra.nanslo.node;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;

import org.junit.Test;

/**
 * The admin screen (GWT Main with the SmartGWT stand-in) in headless Chromium, against the node
 * that the build starts, logged in as the run's technician: first as it opens, then worked through by
 * admin-screen-it.js.
 */
public class AdminScreenIT {
	/**
	 * Overridden with the node.url system property.
	 */
	private static final String NODE = System.getProperty("node.url", "http://localhost:8089");

	/**
	 * Copies until read returns -1 at end of stream, then decodes as UTF-8.
	 */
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
		// One hour in milliseconds: 3 600 000.
		long hour = 3600 * 1000L;
		// Users 901 and 902 in session 901, each valid from an hour ago to an hour ahead.
		String message = "{\"assignments\":["
				+ NodeTestBase.assignment("itstud1", 901, 901, "testLabAdGroup", "itlabview", new Date(now.getTime() - hour),
						new Date(now.getTime() + hour), "Passw0rd!x")
				+ "," + NodeTestBase.assignment("itstud2", 902, 901, "testLabAdGroup", "itlabview",
						new Date(now.getTime() - hour), new Date(now.getTime() + hour), "Passw0rd!y") + "]}";
		// Sends a now value two hours before the wall clock.
		HttpURLConnection c = (HttpURLConnection) new URL(NODE + "/rest/nodeassignment?now=" + (now.getTime() - 2 * hour)).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(message.getBytes(StandardCharsets.UTF_8));
		}
		// Getting the input stream also fails the test on an HTTP error status.
		assertThat(read(c.getInputStream()), containsString("\"OK\""));

		// A 20 000 ms virtual budget is enough for the first screen to load.
		String dom = dom("/", 20000);
		assertThat(dom, containsString("Logged in: labtech"));
		assertThat(dom, containsString("itlabview"));
		assertThat(dom, containsString("testLabAdGroup"));

		// the same screen beside a script that clicks through it (admin-screen-it.js)
		File main = new File("target/gwt-webapp/main");
		Files.copy(getClass().getResourceAsStream("/admin-screen-it.js"), new File(main, "admin-screen-it.js").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// it.html sits inside main/, so the module script path loses its main/ prefix, and the
		// test script is loaded just before the body closes.
		String page = new String(Files.readAllBytes(Paths.get("src/main/webapp/index.html")), StandardCharsets.UTF_8)
				.replace("main/main.nocache.js", "main.nocache.js")
				.replace("</body>", "<script src=\"admin-screen-it.js\"></script></body>");
		Files.write(new File(main, "it.html").toPath(), page.getBytes(StandardCharsets.UTF_8));
		// The script waits between steps, including the minute it checks for, so it gets 300 000
		// ms of virtual time.
		String result = dom("/main/it.html", 300000);
		// Each expected string is a line the script writes into the page.
		assertThat(result, containsString("edit comments with no session selected: \n"));
		assertThat(result, containsString("session deselected, edit comments disabled: true"));
		assertThat(result, containsString("a minute later, students selected: 1"));
		assertThat(result, containsString("groups request failed: Unable to get the groups: status 404; group rows: 2"));
		assertThat(result, containsString("session comments after save: 0"));
		assertThat(result, containsString("user messages with no start date: Please enter a start date and an end date."));
	}

	/** The page's DOM once Chromium has run it for the given virtual time, logged in as the technician. */
	private static String dom(String path, int virtualMillis) throws Exception {
		// Credentials in the URL log in over HTTP basic authentication. --virtual-time-budget lets
		// page timers run ahead of real time, --dump-dom prints the final DOM to standard output,
		// and stderr goes to the test's own.
		Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
				"--disable-background-networking", "--disable-component-update", "--disable-sync",
				"--user-data-dir=target/chromium-profile", "--virtual-time-budget=" + virtualMillis, "--dump-dom",
				NODE.replace("://", "://labtech:labtech@") + path).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String dom = read(chromium.getInputStream());
		// The output is read before waiting, so a full pipe cannot block the process.
		chromium.waitFor();
		return dom;
	}
}
