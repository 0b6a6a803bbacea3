/*
 * Copies rows whose parse_status is 'Failed' from a remote HTTP analytics service into a database
 * table, asking only for rows newer than those already copied. main reads eight arguments into
 * static fields that every other method reads. doImport logs in with a POST, takes a cookie value
 * from the JSON login reply, and sends a select query encoded into a GET URL with that cookie. The
 * returned JSON array is parsed by Gson into view objects, and each object is inserted on its own
 * connection. getLastRunDate reads max(parse_ts) from the target table, so a repeated run asks
 * only for rows with a later rx_date.
 */
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class unsupportedDataDump {
	static String USER_AGENT = "Mozilla/5.0";
	static Logger log = Logger.getLogger(unsupportedDataDump.class.getName());
	/**
	 * These fields are filled by main and read elsewhere, so doImport run before main would build
	 * URLs and SQL beginning with the text "null".
	 */
	static String infoserver = null;
	static String infoserver_ums = null;
	static String mfr = null;
	static String prod = null;
	static String sch = null;
	static String schema = null;
	static String db_url = null;
	static String db_username = null;
	static String db_password = null;

	// Arguments: [infoserver_susi] [infoserver_ums] [mfr] [prod] [sch] [schema] [db_url] [db_username]
	public static void main(String[] args) {
		
		try {
			// The log file rotates over up to 10 files of 1048576 bytes each, appending on
			// restart. If the file cannot be opened, only a stack trace is printed and logging
			// goes on through the default handlers.
			FileHandler handler = new FileHandler("/data/ums_extract/unsupportedDataDump-log.txt", 1048576,10, true);
		    handler.setFormatter(new SimpleFormatter());
			log.addHandler(handler);
		} catch (SecurityException se) {
			se.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		}
		
		log.log(Level.INFO, "Starts");
		// Exactly eight values are read, and any extra arguments are ignored.
		if (args == null || args.length < 8) {
			log.log(Level.SEVERE, "Insufficient Input parameters.");
			return;
		}
		
		infoserver = args[0];
		infoserver_ums = args[1];
		mfr = args[2];
		prod = args[3];
		sch = args[4];
		schema = args[5];
		db_url = args[6];
		db_username = args[7];
		// The database password is not among the arguments; it is fixed here for getDBConnection.
		db_password = "";
		
		log.log(Level.INFO,"susi infoserver > "+ infoserver);
		log.log(Level.INFO,"infoserver_ums > "+ infoserver_ums);
		log.log(Level.INFO,"mfr > "+ mfr);
		log.log(Level.INFO,"prod > "+ prod);
		log.log(Level.INFO,"sch > "+ sch);
		log.log(Level.INFO,"schema > "+ schema);
		log.log(Level.INFO,"udb_urlrl > "+ db_url);
		log.log(Level.INFO,"db_username > "+ db_username);
	
		try {
			doImport();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void doImport() throws Exception {
		// The path is appended directly, so infoserver_ums must end with a slash, as must
		// infoserver.
		String url = infoserver_ums + "v1/aa/app_login";

		URL obj = new URL(url);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();
		// add request header
		con.setRequestMethod("POST");
		con.setRequestProperty("User-Agent", USER_AGENT);
		con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		// The credentials come from the environment; an unset variable is concatenated as the text
		// "null".
		String urlParameters = "email=" + System.getenv("INFOSERVER_EMAIL") + "&password=" + System.getenv("INFOSERVER_PASSWORD") + "&conn_id=connHTTP";
		// Send post request
		con.setDoOutput(true);
		DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		wr.writeBytes(urlParameters);
		wr.flush();
		wr.close();

		int responseCode = con.getResponseCode();
		log.log(Level.INFO,"Sending 'POST' request to URL : " + url);
		// The regex masks everything from "password=" up to the next '&', so conn_id still shows
		// in the log.
		log.log(Level.INFO,"Post parameters : " + urlParameters.replaceAll("password=[^&]*", "password=****"));
		if (responseCode == 200) {
			log.log(Level.INFO,"Login Success > Respone code" + responseCode);
		} else {
			log.log(Level.SEVERE,"Login Failure > Respone code" + responseCode);
		}
		// For response codes of 400 and above, HttpURLConnection throws an IOException here, which
		// leaves doImport and is caught in main.
		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String inputLine;
		StringBuffer response = new StringBuffer();
		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
		}
		in.close();

		log.log(Level.INFO,response.toString());
		String maxdate = getLastRunDate();
		StringBuffer urlBuff = new StringBuffer(infoserver + "v1/analytics/ibm/select");
		// The text is appended after a path ending in "select", so it starts with the column list.
		// The table name is built as mfr_prod_sch, and rx_date is aliased to parse_ts to match the
		// view's field.
		urlBuff.append(URLEncoder.encode(" sysid,obs_ts,log_type,parse_status,notes,bundle_id,bundle_name,rx_date as parse_ts from " + mfr + "_" + prod + "_" + sch + ".bundle where parse_status = 'Failed' and mfr='" + mfr + "' and prod='" + prod + "' and sch='" + sch + "'", "utf-8"));
		// A null maxdate (first run, or an empty target table) or an empty one adds no date
		// filter, so all failed rows are fetched.
		if (maxdate != null && maxdate.length() > 0) {
			urlBuff.append(URLEncoder.encode(" and rx_date > '" + maxdate + "'", "UTF-8"));
		}
		urlBuff.append(URLEncoder.encode(" order by rx_date", "UTF-8"));
		// URLEncoder turns spaces into '+', and this replacement makes them %20; for example "
		// order by rx_date" becomes "%20order%20by%20rx_date". A literal '+' is encoded as %2B, so
		// only spaces are affected.
		System.out.println(urlBuff.toString().replace("+", "%20"));

		obj = new URL(urlBuff.toString().replace("+", "%20"));
		con.connect();
		con = (HttpURLConnection) obj.openConnection();
		con.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		con.setRequestProperty("Accept-Encoding", "gzip, deflate, br");
		// The Cookie header is the "Data" field taken from the login response body.
		con.setRequestProperty("Cookie", getData(response.toString()));
		con.setRequestProperty("Connection", "keep-alive");
		con.setRequestProperty("Content-Length", "20");
		con.setRequestMethod("GET");
		// A 302 reply is read the same way as a 200; any other code ends the run with nothing
		// inserted.
		if (200 == con.getResponseCode() || 302 == con.getResponseCode()) {
			BufferedReader in2 = new BufferedReader(new InputStreamReader(con.getInputStream()));

			StringBuffer response2 = new StringBuffer();
			while ((inputLine = in2.readLine()) != null) {
				response2.append(inputLine);
			}
			in2.close();
			ArrayList<unsupportedDataDumpView> md = getMyData(response2.toString());
			int i = 0;
			// Gson returns null for an empty body, which skips the insert loop.
			if (md != null) {
				log.log(Level.INFO,"Data Retrieved count "+ md.size());
				for (unsupportedDataDumpView mk : md) {
					// The counter logs a zero-based index before each insert.
					log.log(Level.INFO,"insert count"+ i++);
					insertData(mk);
				}
			}
		}
	}

	/**
	 * Returns max(parse_ts) as text, or null when the table has no rows. On a SQLException it
	 * closes the connection and rethrows, so doImport stops before sending the query.
	 */
	private static String getLastRunDate() throws SQLException {
		Connection con = getDBConnection();
		String maxdate = null;
		String sql = "select max(parse_ts) as max_parse_ts from " + schema + ".unsupported_logs_post";
		PreparedStatement pstmt;
		try {
			pstmt = con.prepareStatement(sql);

			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				maxdate = rs.getString("max_parse_ts");
			}
			con.close();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				con.close();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw e;
		}
		log.log(Level.INFO,"maxdate >> "+ maxdate);
		return maxdate;
	}

	/**
	 * Inserts one row per call on a fresh connection, with last_run set by the database's
	 * current_date(). SQL errors are logged and swallowed, so the caller's loop moves on to the
	 * next row.
	 */
	public static void insertData(unsupportedDataDumpView mdataview) {
		Connection con = getDBConnection();
		String sql = "INSERT INTO " + schema + ".unsupported_logs_post (sysid,obs_ts,log_type,parse_status,notes,bundle_id,bundle_name,parse_ts,last_run)"
				+ "VALUES(?,?,?,?,?,?,?,?,current_date())";
		PreparedStatement pstmt;
		try {
			pstmt = con.prepareStatement(sql);
			pstmt.setString(1, mdataview.getSysid());
			pstmt.setString(2, mdataview.getObs_ts());
			pstmt.setString(3, mdataview.getLog_type());
			pstmt.setString(4, mdataview.getParse_status());
			pstmt.setString(5, mdataview.getNotes());
			pstmt.setString(6, mdataview.getBundle_id());
			pstmt.setString(7, mdataview.getBundle_name());
			pstmt.setString(8, mdataview.getParse_ts());
			pstmt.executeUpdate();
			con.close();
		} catch (SQLException e) {
			log.log(Level.SEVERE,"SQLException",e);
			e.printStackTrace();
			try {
				con.close();
			} catch (SQLException e1) {
				log.log(Level.SEVERE,"SQLException",e1);
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Loads the driver class on every call. On any failure it logs the error and returns null
	 * instead of throwing.
	 */
	public static Connection getDBConnection() {
		Connection conn = null;
		try {
			String driverName = "com.vertica.jdbc.Driver";
			Class.forName(driverName);

			// Obtain a connection
			conn = DriverManager.getConnection(db_url, db_username, db_password);

		} catch (ClassNotFoundException e) {
			log.log(Level.SEVERE,"ClassNotFoundException",e);
			e.printStackTrace();
		} catch (SQLException e) {
			log.log(Level.SEVERE,"SQLException",e);
			e.printStackTrace();
		}
		return conn;
	}

	/**
	 * Expects a JSON array of objects whose keys match the view's field names; keys that match no
	 * field are ignored.
	 */
	private static ArrayList<unsupportedDataDumpView> getMyData(String inString) {
		Type collectionType = new TypeToken<ArrayList<unsupportedDataDumpView>>() {
		}.getType();
		Gson json = new Gson();
		ArrayList<unsupportedDataDumpView> md = json.fromJson(inString, collectionType);
		return md;
	}

	/**
	 * Parses the login response as a flat string-to-string map and returns the value under "Data",
	 * or null if that key is absent.
	 */
	private static String getData(String strCookie) {
		Type collectionType = new TypeToken<Hashtable<String, String>>() {
		}.getType();
		Gson json = new Gson();
		Hashtable<String, String> ht = json.fromJson(strCookie, collectionType);
		return ht.get("Data");
	}

	/**
	 * Holds one fetched row, filled by Gson by field name. insertData passes its getters to the
	 * eight statement parameters in column order.
	 */
	class unsupportedDataDumpView {
		private String sysid;
		private String obs_ts;
		private String log_type;
		private String parse_status;
		private String notes;
		private String bundle_id;
		private String bundle_name;
		private String parse_ts;

		public String getSysid() {
			return sysid;
		}

		public String getObs_ts() {
			return obs_ts;
		}

		public void setSysid(String sysid) {
			this.sysid = sysid;
		}

		public void setObs_ts(String obs_ts) {
			this.obs_ts = obs_ts;
		}

		public String getLog_type() {
			return log_type;
		}

		public void setLog_type(String log_type) {
			this.log_type = log_type;
		}

		public String getParse_ts() {
			return parse_ts;
		}

		public void setParse_ts(String parse_ts) {
			this.parse_ts = parse_ts;
		}

		public String getParse_status() {
			return parse_status;
		}

		public void setParse_status(String parse_status) {
			this.parse_status = parse_status;
		}

		public String getNotes() {
			return notes;
		}

		public void setNotes(String notes) {
			this.notes = notes;
		}

		public String getBundle_id() {
			return bundle_id;
		}

		public void setBundle_id(String bundle_id) {
			this.bundle_id = bundle_id;
		}

		public String getBundle_name() {
			return bundle_name;
		}

		public void setBundle_name(String bundle_name) {
			this.bundle_name = bundle_name;
		}

	}
}
