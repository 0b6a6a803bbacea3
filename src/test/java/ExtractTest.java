/*
 * Starts the stub info server once on a free port, backed by the PostgreSQL source, and reloads
 * the source script before every test. Each test creates its own in-memory H2 target, runs an
 * extract program's main, and reads the target rows back as pipe-joined strings. It then adds a
 * source row and runs the program again, expecting the new row after the earlier ones, each still
 * present once.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs each extract program as a user would: against InfoServer over PostgreSQL loaded from
 * stubs/infoserver.sql, into an in-memory H2 target created from schema.sql; then once more after
 * one newer source row.
 */
class ExtractTest {

	/**
	 * Set with -Dpg.url; both source() and InfoServer connect to this URL.
	 */
	static final String PG_URL = System.getProperty("pg.url", "jdbc:postgresql://127.0.0.1:5432/test?user=postgres");
	static String infoserver = null;

	@BeforeAll
	static void startInfoServer() throws Exception {
		int port;
		// Binding port 0 lets the OS choose a free port, and closing the socket releases it so
		// InfoServer can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// InfoServer.main returns once its HTTP server has started, so this server serves every
		// test in this JVM.
		InfoServer.main(new String[] { String.valueOf(port), PG_URL });
		infoserver = "http://localhost:" + port + "/";
	}

	@BeforeEach
	void loadSource() throws Exception {
		// The whole script is sent as a single statement string through source().
		source(new String(Files.readAllBytes(Paths.get("stubs/infoserver.sql")), "UTF-8"));
	}

	@Test
	void readDataLoadsUserActivity() throws Exception {
		String db = target("readdata");
		// Positional arguments; the target URL and the "sa" user with an empty password match what
		// target() and rows() use.
		String[] args = { infoserver, "ums", "ums_extract", db, "sa", "" };
		String sql = "select session_id, action_type, report_type, time_epoch from ums_extract.user_activity order by start_ts";
		ReadData.main(args);
		// The first row's empty third field is a null report_type, which rows() turns into an
		// empty string.
		assertEquals(List.of("s1|Login||1767258900", "s1|Dashboards|name:Sales|1767259200", "s2|Dashboards|name:Capacity|1767281400"), rows(db, sql));

		source("insert into ums.user_activity values ('ibm', 'Acme', 'ann@acme.example', 's4', 'Login', '2026-01-01 17:00:00', '2026-01-01 17:05:00', null)");
		ReadData.main(args);
		assertEquals(List.of("s1|Login||1767258900", "s1|Dashboards|name:Sales|1767259200", "s2|Dashboards|name:Capacity|1767281400", "s4|Login||1767286800"), rows(db, sql));
	}

	@Test
	void bundleDataDumpLoadsBundles() throws Exception {
		String db = target("bundle");
		String[] args = { infoserver, infoserver, "ibm", "ds8k", "pod1", "ums_extract", db, "sa" };
		String sql = "select bundle_id, log_type, rx_size from ums_extract.bundle order by rx_date";
		bundleDataDump.main(args);
		assertEquals(List.of("B-1|HEARTBEAT|2048", "B-2|SYSLOG|4096", "B-3|TRACE|10240"), rows(db, sql));

		// The row is marked Failed, so unsupportedDataDump also picks it up, and its short log
		// type is expected as HEARTBEAT in the target.
		newBundle();
		bundleDataDump.main(args);
		assertEquals(List.of("B-1|HEARTBEAT|2048", "B-2|SYSLOG|4096", "B-3|TRACE|10240", "B-4|HEARTBEAT|100"), rows(db, sql));
	}

	@Test
	void unsupportedDataDumpLoadsFailedBundles() throws Exception {
		String db = target("unsupported");
		String[] args = { infoserver, infoserver, "ibm", "ds8k", "pod1", "ums_extract", db, "sa" };
		String sql = "select bundle_id, parse_status, notes, parse_ts from ums_extract.unsupported_logs_post order by parse_ts";
		unsupportedDataDump.main(args);
		assertEquals(List.of("B-2|Failed|unknown log format|2026-01-01 14:10:00"), rows(db, sql));

		newBundle();
		unsupportedDataDump.main(args);
		assertEquals(List.of("B-2|Failed|unknown log format|2026-01-01 14:10:00", "B-4|Failed|empty bundle|2026-01-01 18:00:00"), rows(db, sql));
	}

	static void newBundle() throws Exception {
		source("insert into ibm_ds8k_pod1.bundle (mfr, prod, sch, sysid, obs_ts, log_type, parse_status, notes, bundle_id, rx_date, rx_size)"
				+ " values ('ibm', 'ds8k', 'pod1', 'SYS-100', '2026-01-01 17:55:00', 'heartb', 'Failed', 'empty bundle', 'B-4', '2026-01-01 18:00:00', 100)");
	}

	static void source(String sql) throws Exception {
		try (Connection con = DriverManager.getConnection(PG_URL); Statement stmt = con.createStatement()) {
			stmt.execute(sql);
		}
	}

	static String target(String name) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the extract
		// program and rows() see the same data.
		String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
		try (Connection con = DriverManager.getConnection(url, "sa", ""); Statement stmt = con.createStatement()) {
			// H2 builds the target tables from schema.sql on the classpath.
			stmt.execute("runscript from 'classpath:/schema.sql'");
		}
		return url;
	}

	static List<String> rows(String url, String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection con = DriverManager.getConnection(url, "sa", ""); Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery(sql)) {
			while (rs.next()) {
				StringJoiner row = new StringJoiner("|");
				// JDBC columns are numbered from 1, so the loop runs up to and including the
				// column count.
				for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
					// A null becomes an empty string, so a row always has one field per column.
					row.add(rs.getString(c) == null ? "" : rs.getString(c));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}
}
