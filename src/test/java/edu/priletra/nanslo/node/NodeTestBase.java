/*
 * Sets each node test up against the real web configuration, then supplies the builders the tests
 * post with. Before every test it builds a fresh MockMvc, empties the static TestLdapTemplate.ldap
 * map and truncates every table in H2's PUBLIC schema. utc formats dates the way assignment
 * messages carry them, assignment builds one assignment object, and assign wraps several into a
 * message posted to /nodeassignment with the node time as a request parameter.
 */
package edu.priletra.nanslo.node;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import edu.priletra.nanslo.node.spring.service.TestLdapTemplate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.hibernate.SessionFactory;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Runs the node's own web configuration over MockMvc, with H2 in memory and TestLdapTemplate,
 * starting each test from an empty database and directory.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/node-servlet.xml")
public abstract class NodeTestBase {
	/**
	 * One hour in milliseconds, 3,600,000, used for every offset around the tests' reference
	 * times.
	 */
	protected static final long HOUR = 3600 * 1000L;

	@Autowired
	protected WebApplicationContext context;
	@Autowired
	protected SessionFactory sessionFactory;
	protected MockMvc mvc;

	@Before
	public void setUpNode() {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		// The directory map is static and outlives each test, so it must be cleared here.
		TestLdapTemplate.ldap.clear();
		org.hibernate.Session s = sessionFactory.openSession();
		s.beginTransaction();
		// Turning off H2's foreign key checks lets tables be truncated in any order; they are
		// turned back on before the commit.
		s.createSQLQuery("SET REFERENTIAL_INTEGRITY FALSE").executeUpdate();
		// Table names come from H2's catalogue and are quoted, so each keeps its stored case.
		for (Object table : s.createSQLQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA='PUBLIC'").list()) {
			s.createSQLQuery("TRUNCATE TABLE \"" + table + "\"").executeUpdate();
		}
		s.createSQLQuery("SET REFERENTIAL_INTEGRITY TRUE").executeUpdate();
		s.getTransaction().commit();
		s.close();
	}

	/** The scheduler's time format, in UTC. */
	protected static String utc(Date d) {
		// A new formatter each call, since SimpleDateFormat keeps state between calls; the quoted
		// Z is literal text and matches the UTC zone set below.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	protected static String assignment(String login, long userId, long labSessionId, String group, String computer,
			Date start, Date end, String password) {
		// Values are inserted without JSON escaping, so logins, groups and passwords passed in
		// must contain no quotes or backslashes; the pseudonym is P followed by the login.
		return String.format("{\"loginName\":\"%s\",\"loginPassword\":\"%s\",\"pseudonym\":\"P%s\","
				+ "\"labStartTime\":\"%s\",\"labEndTime\":\"%s\",\"labAdGroup\":\"%s\",\"labViewComputer\":\"%s\","
				+ "\"labSessionId\":%d,\"userId\":%d}", login, password, login, utc(start), utc(end), group, computer,
				labSessionId, userId);
	}

	protected ResultActions postJson(String url, String json) throws Exception {
		return mvc.perform(post(url).contentType(MediaType.APPLICATION_JSON).content(json));
	}

	/** POSTs a node assignment message of the given assignments, at the given node time. */
	protected ResultActions assign(Date now, String... assignments) throws Exception {
		// The node time goes as epoch milliseconds in the now parameter; the assignments are
		// joined with commas into one array, and none at all gives an empty array.
		return mvc.perform(post("/nodeassignment").param("now", "" + now.getTime())
				.contentType(MediaType.APPLICATION_JSON)
				.content("{\"assignments\":[" + String.join(",", assignments) + "]}"));
	}
}
