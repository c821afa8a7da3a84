/*
 * Runs SchemaGenerate.main with a temporary folder as its output directory, then checks that the
 * MySQL and H2 DDL files both create LAB_SESSION, and that the MySQL file types EXCEPTION as
 * longtext with no clob anywhere.
 */
package edu.priletra.nanslo.node;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertThat;

import edu.priletra.nanslo.node.utils.SchemaGenerate;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Schema DDL for MySQL and H2. */
public class SchemaGenerateTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void writesBothDdlFiles() throws Exception {
		// Cleared in finally so the property never leaks into other tests in the same JVM, even
		// when main throws.
		System.setProperty("db.hbm2ddl", "none"); // as the README command
		try {
			SchemaGenerate.main(new String[] { dir.getRoot().getPath() });
		} finally {
			System.clearProperty("db.hbm2ddl");
		}
		for (String f : new String[] { "ddl_mysql.sql", "ddl_h2.sql" }) {
			// Upper-cased so the check does not depend on how each dialect cases the table name.
			assertThat(new String(Files.readAllBytes(new File(dir.getRoot(), f).toPath())).toUpperCase(),
					containsString("CREATE TABLE LAB_SESSION"));
		}
		String mysql = new String(Files.readAllBytes(new File(dir.getRoot(), "ddl_mysql.sql").toPath()));
		assertThat(mysql, containsString("EXCEPTION longtext not null"));
		assertThat(mysql, not(containsString("clob")));
	}
}
