/*
 * Checks the node's record endpoints in two forms: plain REST reads and deletes, and
 * SmartGWT-style requests posted to the /smartgwt URLs with an operation type, data and oldValues.
 * Each test starts from assignTwoSessions, which creates three directory groups and assigns
 * sessions 101 and 102 an hour before their start. Fetches filter by date ranges built with range,
 * records are found through the key lookups at the fixed node time now, and ids read from one
 * response feed the next request. The tests cover range fetches and cascading deletes, comments
 * with their technician, and transfers between computers.
 */
package edu.priletra.nanslo.node;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.jayway.jsonpath.JsonPath;

import java.util.Date;

import javax.xml.bind.DatatypeConverter;

import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/** Records over REST and the SmartGWT protocol. */
public class RecordsTest extends NodeTestBase {
	// whole minutes: a transfer looks the target session up by its start rounded to the minute
	private final Date start = new Date(System.currentTimeMillis() / 60000 * 60000 - HOUR);
	/**
	 * The block runs from an hour ago to two hours ahead, so the sessions are under way on the
	 * real clock while login and transfer run.
	 */
	private final Date end = new Date(start.getTime() + 3 * HOUR);
	/**
	 * now is start - 1 h in milliseconds, as text ready for query parameters.
	 */
	private final String now = "" + (start.getTime() - HOUR);

	/** Two sessions: 101 on lv1 (stud1, stud2) and 102 on lv2 (stud3). */
	private void assignTwoSessions() throws Exception {
		// The groups must exist before assignment; labGroup3 stays unused so a transfer can move
		// students into it.
		for (String g : new String[] { "labGroup1", "labGroup2", "labGroup3" }) {
			mvc.perform(post("/ldap/groups/" + g));
		}
		// Assigned an hour before start so both sessions are in the future at that node time.
		assign(new Date(start.getTime() - HOUR),
				assignment("stud1", 1, 101, "labGroup1", "lv1", start, end, "Passw0rd!x"),
				assignment("stud2", 2, 101, "labGroup1", "lv1", start, end, "Passw0rd!x"),
				assignment("stud3", 3, 102, "labGroup2", "lv2", start, end, "Passw0rd!x"));
	}

	/**
	 * The same data goes in as data and oldValues; with user null the header encodes "null:pw".
	 */
	private ResultActions gwt(String url, String op, String data, String user) throws Exception {
		return mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).header("Authorization", basic(user))
				.content("{\"dataSource\":\"ds\",\"operationType\":\"" + op + "\",\"componentId\":\"grid\","
						+ "\"textMatchStyle\":\"exact\",\"data\":" + data + ",\"oldValues\":" + data + "}"));
	}

	private static String basic(String user) {
		// Basic authentication of the given user with the password pw.
		return "Basic " + DatatypeConverter.printBase64Binary((user + ":pw").getBytes());
	}

	private static String range(String from, String to, Date a, Date b) {
		// Returns an unclosed JSON object, so callers append further fields and the closing brace;
		// the trailing Z is dropped from both dates.
		return String.format("{\"%s\":\"%s\",\"%s\":\"%s\"", from, utc(a).replace("Z", ""), to, utc(b).replace("Z", ""));
	}

	private String read(ResultActions r, String path) throws Exception {
		// Prefixing "" turns whatever JsonPath returns, number or text, into its string form for
		// use in URLs and request bodies.
		return "" + JsonPath.read(r.andReturn().getResponse().getContentAsString(), path);
	}

	@Test
	public void fetchesSessionsKeysAndRanges() throws Exception {
		assignTwoSessions();
		// stud4's weak password fails, which adds the error report fetched further down without
		// adding a session or user.
		assign(start, assignment("stud4", 4, 101, "labGroup1", "lv1", start, end, "weak"));
		// The start-to-end range matches both sessions, and their three records each carry a
		// loggedIn timespan.
		gwt("/labsession/smartgwt", "fetch", range("scheduledLabStartTime", "scheduledLabEndTime", start, end) + "}", null)
				.andExpect(jsonPath("$.response.status").value(0)).andExpect(jsonPath("$.response.totalRows").value(2))
				.andExpect(jsonPath("$.response.data[*].records[*].timespan.loggedIn", hasSize(3)));
		// A fetch with no criteria returns no rows.
		gwt("/labsession/smartgwt", "fetch", "{}", null).andExpect(jsonPath("$.response.data", empty()));
		// whoami echoes the user name from the Basic header.
		mvc.perform(get("/labsession/whoami").header("Authorization", basic("tech1"))).andExpect(content().string("tech1"));
		mvc.perform(get("/labsession/key?labsessionid=102&userid=3&now=" + now))
				.andExpect(jsonPath("$.labComputer").value("lv2"));
		String rec = read(mvc.perform(get("/userlabrecord/key?labsessionid=102&userid=3&now=" + now)), "$.id");

		// From start - 2 h to end, which covers the node times at which the assignments were
		// posted.
		String day = range("startTime", "endTime", new Date(start.getTime() - 2 * HOUR), end);
		// Three users: stud4's message was rejected, so only stud1 to stud3 exist.
		gwt("/user/smartgwt", "fetch", day + "}", null).andExpect(jsonPath("$.response.totalRows").value(3));
		// An id field on top of the range narrows the messages to one row.
		gwt("/message/smartgwt", "fetch", day + ",\"id\":\"3\"}", null).andExpect(jsonPath("$.response.totalRows").value(1));
		gwt("/errorreport/smartgwt", "fetch", day + "}", null)
				.andExpect(jsonPath("$.response.data[0].requestMessage", containsString("stud4")));
		// A fetch to the root SmartGWT URL returns no rows.
		gwt("/smartgwt", "fetch", "{}", null).andExpect(jsonPath("$.response.data", empty()));

		// the record goes first (it holds the user); deleting the user deletes its messages
		mvc.perform(delete("/userlabrecord/" + rec));
		mvc.perform(delete("/user/3"));
		mvc.perform(get("/user")).andExpect(jsonPath("$[*].loginName", containsInAnyOrder("stud1", "stud2")));
		// No remaining message mentions stud3, so the message that carried it went with the user.
		mvc.perform(get("/message")).andExpect(jsonPath("$[*].message", everyItem(not(containsString("stud3")))));
		// Only lv1's session is left, so session 102 is no longer listed once its only student is
		// gone.
		mvc.perform(get("/labsession")).andExpect(jsonPath("$[*].labComputer", containsInAnyOrder("lv1")));

		// deleting a session deletes its records, not its students
		mvc.perform(delete("/labsession/" + read(mvc.perform(get("/labsession/key?labsessionid=101&userid=1&now=" + now)), "$.id")));
		mvc.perform(get("/labsession")).andExpect(jsonPath("$", empty()));
		mvc.perform(get("/user")).andExpect(jsonPath("$[*].loginName", containsInAnyOrder("stud1", "stud2")));
	}

	@Test
	public void commentsAreAddedChangedAndRemoved() throws Exception {
		assignTwoSessions();
		// The session id and stud1's record id, both needed in the update body.
		String id = read(mvc.perform(get("/labsession/key?labsessionid=101&userid=1&now=" + now)), "$.id");
		String rec = read(mvc.perform(get("/userlabrecord/key?labsessionid=101&userid=1&now=" + now)), "$.id");
		// tech1 adds a session comment and a record comment in one update; the reply must name
		// tech1 and give the comment a numeric id, which is kept for the next update.
		String updated = read(gwt("/labsession/smartgwt", "update", "{\"id\":" + id + ",\"comments\":[{\"comment\":\"s1\"}],"
				+ "\"records\":[{\"id\":" + rec + ",\"comments\":[{\"comment\":\"c1\"}]}]}", "tech1")
				.andExpect(jsonPath("$.response.data.comments[0].labTechnician").value("tech1"))
				.andExpect(jsonPath("$.response.data.comments[0].id").isNumber())
				.andExpect(jsonPath("$.response.data.records[*].comments[*].comment", hasItem("c1"))), "$.response.data.comments[0].id");

		// Sending the kept id edits that comment in place as tech2, and an empty comment list on
		// the record removes c1.
		gwt("/labsession/smartgwt", "update", "{\"id\":" + id + ",\"comments\":[{\"id\":" + updated + ",\"comment\":\"s2\"}],"
				+ "\"records\":[{\"id\":" + rec + ",\"comments\":[]}]}", "tech2");
		// The comment now reads s2 under tech2, and the record has no comments left.
		mvc.perform(get("/labsession/" + id)).andExpect(jsonPath("$.comments[0].comment").value("s2"))
				.andExpect(jsonPath("$.comments[0].labTechnician").value("tech2"))
				.andExpect(jsonPath("$.records[*].comments[*]", empty()));

		// An unknown session id makes the update fail with status -1.
		gwt("/labsession/smartgwt", "update", "{\"id\":-5,\"comments\":[],\"records\":[]}", "tech1")
				.andExpect(jsonPath("$.response.status").value(-1));
	}

	@Test
	public void transfersToNewAndOccupiedComputer() throws Exception {
		assignTwoSessions();
		// Logging in during the running session sets stud1's loginHours.
		mvc.perform(get("/login?labsessionid=101&userid=1"));
		mvc.perform(get("/ldap/users")).andExpect(jsonPath("$[?(@.loginUserName=='stud1')].loginHours", hasItem(notNullValue())));

		// Moving stud1 to labGroup3 puts its record on lv3 and clears loginHours.
		postJson("/labsession/transfer?now=" + now, "[{\"userId\":1,\"labSessionId\":101,\"adGroup\":\"labGroup3\"}]");
		mvc.perform(get("/labsession/key?labsessionid=101&userid=1&now=" + now)).andExpect(jsonPath("$.labComputer").value("lv3"));
		mvc.perform(get("/ldap/users")).andExpect(jsonPath("$[?(@.loginUserName=='stud1')].loginHours", hasItem(nullValue())));
		// lv2 is held by session 102, so this transfer throws out of perform and the exception's
		// cause carries the message.
		try {
			postJson("/labsession/transfer?now=" + now, "[{\"userId\":2,\"labSessionId\":101,\"adGroup\":\"labGroup2\"}]");
			fail();
		} catch (Exception e) {
			assertThat(e.getCause().getMessage(), containsString("lv2 already has 1 session"));
		}
		// stud2 joins stud1 on lv3, leaving lv2 and lv3 as the listed computers with both students
		// under lv3.
		postJson("/labsession/transfer?now=" + now, "[{\"userId\":2,\"labSessionId\":101,\"adGroup\":\"labGroup3\"}]");
		mvc.perform(get("/labsession")).andExpect(jsonPath("$[*].labComputer", containsInAnyOrder("lv2", "lv3")))
				.andExpect(jsonPath("$[?(@.labComputer=='lv3')].records[*].user.loginName", containsInAnyOrder("stud1", "stud2")));
	}
}
