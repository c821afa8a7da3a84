/*
 * Uses the mvc client and helpers from NodeTestBase. The first test covers directory
 * administration: it creates a group, assigns a student to it, logs the student in, lists users
 * with their groups and then runs a cleanup. The second test starts a local TLS server with a
 * freshly generated self-signed certificate. It checks that a client using the JVM default SSL
 * context fails the handshake with that server.
 */
package edu.priletra.nanslo.node;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.hasItems;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

/** Directory administration against the stand-in directory. */
public class DirectoryTest extends NodeTestBase {

	@Test
	public void groupsUsersAndCleanup() throws Exception {
		// Creating a group answers with its name.
		mvc.perform(post("/ldap/groups/labGroupX")).andExpect(content().string("labGroupX"));
		mvc.perform(get("/ldap/groups")).andExpect(jsonPath("$", hasItems("testLabAdGroup", "labGroupX")));
		Date now = new Date();
		// Assignments are posted as of two hours ago, and the window runs from an hour ago to an
		// hour ahead.
		assign(new Date(now.getTime() - 2 * HOUR), assignment("stud1", 1, 101, "labGroupX", "lv1",
				new Date(now.getTime() - HOUR), new Date(now.getTime() + HOUR), "Passw0rd!x"));
		// Logs in user 1 for session 101; the response is not checked, and the next listing
		// depends on this step.
		mvc.perform(get("/login?labsessionid=101&userid=1"));
		// The group is reported as a lower-case distinguished name.
		mvc.perform(get("/ldap/users")).andExpect(jsonPath("$[0].pseudonym").value("Pstud1"))
				.andExpect(jsonPath("$[0].groups[0]").value("cn=labgroupx,ou=citrix,ou=nanslo groups,ou=nanslo"));
		mvc.perform(get("/ldap/cleanup?user=all")).andExpect(content().string(containsString("Removed 1 users")));
		// The user is still listed after cleanup, but with no groups.
		mvc.perform(get("/ldap/users")).andExpect(jsonPath("$[0].groups", hasSize(0)));
	}

	/** The directory service (loaded with the context) leaves the default SSL context checking certificates. */
	@Test
	public void defaultSslContextRefusesASelfSignedServer() throws Exception {
		File store = new File("target/selfsigned.p12");
		// Any old store is removed first, because keytool refuses to add an alias that already
		// exists.
		store.delete();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
				"-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret", "-alias", "ad", "-dname", "CN=localhost",
				"-keyalg", "RSA").inheritIO().start().waitFor();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		SSLContext server = SSLContext.getInstance("TLS");
		server.init(kmf.getKeyManagers(), null, null);
		// Port 0 picks a free port; backlog 1, loopback only.
		final ServerSocket listener = server.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = listener.accept()) {
				// Reading one byte makes the server side take part in the handshake.
				s.getInputStream().read();
			} catch (IOException e) {
				// the client gave up the handshake
			}
		}).start();
		// The default context trusts only its configured trust store, which has no entry for the
		// certificate just made.
		try (SSLSocket client = (SSLSocket) SSLContext.getDefault().getSocketFactory()
				.createSocket(InetAddress.getLoopbackAddress(), listener.getLocalPort())) {
			client.startHandshake();
			fail("a self-signed certificate was accepted");
		} catch (SSLHandshakeException e) {
			// refused, as it should be
		} finally {
			// Closing in finally frees the port whether or not the handshake failed.
			listener.close();
		}
	}
}
