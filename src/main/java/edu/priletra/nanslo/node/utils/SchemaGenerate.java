/*
 * Writes DDL scripts from the Hibernate mapping set up in hibernate-beans.xml, one for MySQL and
 * one for H2. The constructor loads the Spring context only to take the session factory's
 * Configuration, then closes it. generate then sets the dialect and exports the script.
 */
package edu.priletra.nanslo.node.utils;

import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.H2Dialect;
import org.hibernate.dialect.MySQL5Dialect;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.orm.hibernate4.LocalSessionFactoryBean;

public class SchemaGenerate {
	
	private Configuration cfg;
	private String outputDir = "target";

	public SchemaGenerate(String packageName, String[] args) throws Exception {
		// If a first command-line argument is given, it replaces the default output directory
		// "target".
		if (args != null && args.length > 0) {
			outputDir = args[0];
		}
		AbstractApplicationContext context = new ClassPathXmlApplicationContext("hibernate-beans.xml");
		// register a shutdown hook for all the child context
		context.registerShutdownHook();
		LocalSessionFactoryBean sf = context.getBean(LocalSessionFactoryBean.class);
		cfg = sf.getConfiguration();
		context.close();
	}

	private void generate(Dialect dialect) {
		cfg.setProperty("hibernate.dialect", dialect.getDialectClass());
		SchemaExport export = new SchemaExport(cfg);
		export.setDelimiter(";");
		export.setOutputFile(outputDir + "/ddl_" + dialect.name().toLowerCase() + ".sql");
		// Prints the script to the console and writes the output file without running anything
		// against a database.
		export.execute(true, false, false, false);
	}

	public static void main(String[] args) throws Exception {
		SchemaGenerate gen = new SchemaGenerate("edu.priletra.nanslo.node.spring.model", args);
		gen.generate(Dialect.MYSQL);
		gen.generate(Dialect.H2);
	}

	/**
	 * Pairs each target with its Hibernate dialect class name, and the lowercased enum name forms
	 * the file suffix, for example ddl_mysql.sql.
	 */
	private enum Dialect {
		MYSQL(MySQL5Dialect.class.getCanonicalName()),
		H2(H2Dialect.class.getCanonicalName());
		private String dialectClass;

		private Dialect(String dialectClass) {
			this.dialectClass = dialectClass;
		}

		public String getDialectClass() {
			return dialectClass;
		}
	}
}
