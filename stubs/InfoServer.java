/*
 * Stand-in for the info server that the extract programs log in to and query: its login
 * (v1/aa/app_login) and its analytics API (v1/analytics/select..., v1/analytics/<name>/select...).
 * Sign-in is not rebuilt: any credentials get a session cookie, or, when the environment variable
 * INFOSERVER_PASSWORD is set, those with that password. The analytics API runs the query
 * text that follows "select" on a PostgreSQL database (see stubs/infoserver.sql) and answers with
 * its rows as JSON.
 * Arguments: [port] [jdbc url of the PostgreSQL source database]
 */
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InfoServer {

	static final Pattern QUERY_PATH = Pattern.compile("/v1/analytics/(?:[^/]+/)?(select.*)");
	static final Set<String> sessions = ConcurrentHashMap.newKeySet();
	static String source_url = null;

	public static void main(String[] args) throws IOException {
		source_url = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/v1/aa/app_login", InfoServer::login);
		server.createContext("/v1/analytics/", InfoServer::query);
		server.start();
		System.out.println("InfoServer listening on port " + server.getAddress().getPort());
	}

	private static void login(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String password = System.getenv("INFOSERVER_PASSWORD");
		if (password != null && !Arrays.asList(body.split("&")).contains("password=" + password)) {
			answer(ex, 401, "Login failed");
			return;
		}
		String cookie = "session=" + UUID.randomUUID();
		sessions.add(cookie);
		answer(ex, 200, new Gson().toJson(Map.of("Data", cookie)));
	}

	private static void query(HttpExchange ex) throws IOException {
		Matcher m = QUERY_PATH.matcher(ex.getRequestURI().getRawPath());
		if (!m.matches()) {
			answer(ex, 404, "Not found");
			return;
		}
		if (!sessions.contains(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")))) {
			answer(ex, 401, "Not logged in");
			return;
		}
		String sql = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
		ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (Connection con = DriverManager.getConnection(source_url);
				Statement stmt = con.createStatement();
				ResultSet rs = stmt.executeQuery(sql)) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int c = 1; c <= md.getColumnCount(); c++) {
					Array array = md.getColumnType(c) == Types.ARRAY ? rs.getArray(c) : null;
					row.put(md.getColumnLabel(c), array == null ? rs.getString(c)
							: Arrays.stream((Object[]) array.getArray()).map(String::valueOf).toArray(String[]::new));
				}
				rows.add(row);
			}
		} catch (SQLException e) {
			answer(ex, 500, e.getMessage());
			return;
		}
		answer(ex, 200, new Gson().toJson(rows));
	}

	private static void answer(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
