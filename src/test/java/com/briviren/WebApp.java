/*
 * Starts the web app once in an embedded Jetty on a free port, with in-memory H2 databases named
 * through system properties. Tests then post forms to its actions and run statements or queries on
 * those databases directly. start must run before post, because post builds each URL from the base
 * address that start records. exec and rows open their own JDBC connections to the same named
 * in-memory databases.
 */
package com.briviren;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * The web app (src/main/webapp) in an embedded Jetty, started once for all tests, with in-memory
 * databases. The calling thread gets the web app's class loader, so java:comp/env resolves.
 */
public final class WebApp {
	private static String base;

	public static synchronized void start() throws Exception {
		// base also serves as the started flag and is set only after the server is up; because the
		// method is synchronized, test classes calling it in turn share one server.
		if (base == null) {
			System.setProperty("org.eclipse.jetty.util.log.class", "org.eclipse.jetty.util.log.StdErrLog");
			// DB_CLOSE_DELAY=-1 keeps each in-memory database alive after its last connection
			// closes, and INIT runs schema.sql from the classpath when a connection is opened.
			System.setProperty("monitor.db.url",
					"jdbc:h2:mem:monitor;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
			System.setProperty("source.db.url", "jdbc:h2:mem:source;DB_CLOSE_DELAY=-1");
			// Port 0 lets the system choose a free port; the real port is read back from the first
			// connector once the server has started.
			Server server = new Server(0);
			WebAppContext app = new WebAppContext("src/main/webapp", "/");
			// The Env and Plus configurations process the environment entries and JNDI bindings
			// that java:comp/env lookups need.
			app.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
					new EnvConfiguration(), new PlusConfiguration() });
			// With this set, a failing web app startup makes server.start throw instead of leaving
			// the app unavailable without notice.
			app.setThrowUnavailableOnStartupException(true);
			server.setHandler(app);
			server.start();
			base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			// Tests that call services directly run on this thread, and they need this loader to
			// resolve java:comp/env names.
			Thread.currentThread().setContextClassLoader(app.getClassLoader());
		}
	}

	/** POSTs the name/value pairs to /action/path; returns the status and the body. */
	public static String[] post(String path, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			// params alternate name and value, and only values are encoded; an odd count throws
			// ArrayIndexOutOfBoundsException. For example ("a", "x y") gives a=x+y.
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(base + "/action/" + path).openConnection();
		con.setDoOutput(true);
		OutputStream out = con.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		int status = con.getResponseCode();
		// For statuses of 400 and above getInputStream would throw, so the error stream is read to
		// return the error body.
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			body.write(b);
		}
		return new String[] { String.valueOf(status), body.toString("UTF-8").trim() };
	}

	/** Runs statements on the in-memory database "monitor" or "source". */
	public static void exec(String db, String... sqls) throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1", "sa", "");
				Statement st = con.createStatement()) {
			for (String sql : sqls) {
				st.execute(sql);
			}
		}
	}

	/** The rows of a query on the monitor database, each row its columns joined with '|'. */
	public static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		// This URL omits DB_CLOSE_DELAY and reaches the monitor database that the URLs set in
		// start keep alive.
		try (Connection con = DriverManager.getConnection("jdbc:h2:mem:monitor", "sa", "");
				ResultSet rs = con.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(i == 1 ? "" : "|").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}
}
