/*
 * Pulls new bundle-processing log rows from an HTTP analytics service and appends them to a
 * database table. main reads eight arguments into static fields that every method shares, then
 * calls doImport. doImport logs in with a POST, asks getLastRunDate for the newest rx_date already
 * stored, and sends a GET whose URL carries an encoded SQL select limited to later rows. The login
 * reply's Data value becomes the query's Cookie header. Gson maps the JSON reply onto
 * bundleDataDumpView objects, and insertData writes each one through its own connection from
 * getDBConnection.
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

public class bundleDataDump {
	
	/**
	 * Sent as the User-Agent header of the login POST only.
	 */
	static String USER_AGENT = "Mozilla/5.0";
	static Logger log = Logger.getLogger(bundleDataDump.class.getName());
	/**
	 * Base URLs for the query and login services; the path is appended directly, so each needs its
	 * trailing slash.
	 */
	static String infoserver = null;
	static String infoserver_ums = null;
	/**
	 * mfr, prod and sch both name the source table as mfr_prod_sch.bundle and filter its rows;
	 * schema names the target schema.
	 */
	static String mfr = null;
	static String prod = null;
	static String sch = null;
	static String schema = null;
	/**
	 * Read by getDBConnection on every call.
	 */
	static String db_url = null;
	static String db_username = null;
	static String db_password = null;
	
	public static void main(String[] args) {
		FileHandler fileTxt;
		try {
			// Rotating log file: up to 1048576 bytes (1 MiB) per file, 10 files kept, appending to
			// existing files. If the handler cannot be created, the stack trace is printed and
			// logging goes on through the default handlers only.
			fileTxt = new FileHandler("/data/ums_extract/bundleDataDump-log.txt",1048576, 10, true);
				SimpleFormatter formatterTxt = new SimpleFormatter();
			fileTxt.setFormatter(formatterTxt);
			log.addHandler(fileTxt);
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		log.log(Level.INFO, "Starts");	
		
		// args[0] .. args[7] are all read below
		if(args == null || args.length<8){
			// Fewer than eight arguments ends the run before any network or database work.
			log.log(Level.SEVERE, "Insufficient Input parameters.");
			return ;
		}
		
		// Argument order is fixed: query server, login server, mfr, prod, sch, target schema, JDBC
		// URL, database user.
		infoserver = args[0];
		infoserver_ums = args[1];
		mfr = args[2];
		prod = args[3];
		sch = args[4];
		schema = args[5];
		db_url = args[6];
		db_username = args[7];
		db_password = "";
		
		log.log(Level.INFO,"susi infoserver > " + infoserver);
		log.log(Level.INFO,"infoserver_ums > " + infoserver_ums);
		log.log(Level.INFO,"mfr > " + mfr);
		log.log(Level.INFO,"prod > " + prod);
		log.log(Level.INFO,"sch > " + sch);
		log.log(Level.INFO,"schema > " + schema);
		log.log(Level.INFO,"udb_urlrl > " + db_url);
		log.log(Level.INFO,"db_username > " + db_username); 
	 
		// Any exception from the import is printed here and ends the program.
		try {
			doImport();
		} catch (Exception e) {
			e.printStackTrace();
		}
	 
	}
  
	/**
	 * Runs the whole import and relies on main having filled the static fields first. Exceptions
	 * from the login, the date lookup or the query read propagate to main. Insert failures are
	 * handled inside insertData and do not stop the loop.
	 */
	private static void doImport() throws Exception {
		String url = infoserver_ums + "v1/aa/app_login";
		URL obj = new URL(url);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();

		// Setting basic post request
		con.setRequestMethod("POST");
		con.setRequestProperty("User-Agent", USER_AGENT);
		con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

		// Credentials come from the INFOSERVER_EMAIL and INFOSERVER_PASSWORD environment variables
		// and are sent as a form body; conn_id is a fixed value.
		String urlParameters = "email=" + System.getenv("INFOSERVER_EMAIL") + "&password=" + System.getenv("INFOSERVER_PASSWORD") + "&conn_id=connHTTP";

		// Send post request
		con.setDoOutput(true);
		// The body must be written before getResponseCode, because reading the code sends the
		// request.
		DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		wr.writeBytes(urlParameters);
		wr.flush();
		wr.close();

		int responseCode = con.getResponseCode();
		log.log(Level.INFO, "Sending 'POST' request to URL : " + url);
		// The regex hides the password up to the next '&'. For example,
		// password=abc&conn_id=connHTTP is logged as password=***&conn_id=connHTTP.
		log.log(Level.INFO, "Post parameters : " + urlParameters.replaceAll("password=[^&]*", "password=***"));
		
		// Validation of return code
		if (responseCode == 200) {
			log.log(Level.INFO, "Login Success > Respone code" + responseCode);
		}else{
			log.log(Level.SEVERE, "Login Failure > Respone code" + responseCode);
		}

		// The login body is JSON whose Data entry is reused as the session cookie. A failed login
		// is only logged above; for a 4xx or 5xx status HttpURLConnection throws here, so the
		// import stops.
		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String inputLine;
		StringBuffer response = new StringBuffer();

		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
		}
		in.close();

		log.log(Level.INFO, response.toString());
		
		// Latest rx_date already loaded, used to fetch only newer rows
		String maxdate = getLastRunDate(); 
		
		// The whole SQL query goes into the URL after select, each fragment URL-encoded on its
		// own. For example, mfr a, prod b and sch c give the table a_b_c.bundle.
		StringBuffer urlBuff = new StringBuffer(infoserver + "v1/analytics/ibm/select");
		// Log types of heartb come back renamed to HEARTBEAT; insertData upper-cases every
		// log_type again on insert.
		urlBuff.append(URLEncoder.encode(" sysid,obs_ts,case when log_type='heartb' then 'HEARTBEAT' else log_type end as log_type,parse_status,bundle_id,bundle_name,rx_date,rx_source,parse_finish,parse_start,skip_size,rx_size,px_size,uncompression_start,uncompression_end,px_filecount,rx_filecount,load_id,node","UTF-8"));
		urlBuff.append(URLEncoder.encode(" from "+mfr+"_"+prod+"_"+sch+".bundle","UTF-8"));
		urlBuff.append(URLEncoder.encode(" where mfr='"+mfr+"' and prod='"+prod+"' and sch='"+sch+"'","UTF-8"));
		
		// With no stored rows the date is null and the filter is dropped, so every matching row is
		// fetched. Otherwise only rows strictly after the stored maximum come back.
		if(maxdate!=null && maxdate.length()>0)
			urlBuff.append(URLEncoder.encode(" and rx_date > '"+maxdate+"'","UTF-8"));
		 
		// Ascending rx_date order makes the inserts run oldest first.
		urlBuff.append(URLEncoder.encode(" order by rx_date","UTF-8"));
 
		// URLEncoder writes spaces as '+' and a literal '+' as %2B, so this replace touches only
		// spaces. For example, " order by rx_date" becomes %20order%20by%20rx_date.
		System.out.println(urlBuff.toString().replace("+", "%20"));	
		obj = new URL(urlBuff.toString().replace("+", "%20"));

		con.connect();
		// Query request, authenticated with the session cookie from the login response
		con = (HttpURLConnection) obj.openConnection();
		con.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		con.setRequestProperty("Accept-Encoding", "gzip, deflate, br");
		// The cookie value is the Data entry of the login reply, parsed by getData.
		con.setRequestProperty("Cookie", getData(response.toString()));
		con.setRequestProperty("Connection", "keep-alive");
		con.setRequestProperty("Content-Length", "20");

		con.setRequestMethod("GET");

		responseCode = con.getResponseCode();
		// Any status other than 200 or 302 ends the import quietly, with nothing inserted and no
		// log entry.
		if(200 != responseCode && 302 != responseCode){
			return;
		}

		in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		StringBuffer response1 = new StringBuffer();
		while ((inputLine = in.readLine()) != null) {
			response1.append(inputLine);
		}
		in.close();
		// Gson returns null for an empty body, which the null check below covers.
		ArrayList<bundleDataDumpView> md = getMyData(response1.toString());
		int i=0;
		if(md != null ){
			log.log(Level.INFO, "Data Retrieved count " + md.size());
			for (bundleDataDumpView mk : md) {
				// The counter is post-incremented, so the first row logs 0.
				log.log(Level.INFO, "insert count" + i++);
				insertData(mk); 
			}
		}
		
	} 
	
	/**
	 * Returns the largest rx_date in the target table as a string, or null when the table is
	 * empty. On a SQL error it closes the connection and rethrows, so doImport stops before
	 * querying.
	 */
	private static String getLastRunDate() throws SQLException {
		 
		Connection con = getDBConnection();
		PreparedStatement pstmt = null;
		String maxdate = null;
		String sql = "select max(rx_date) as max_parse_ts from "+schema+".bundle";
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
		
		log.log(Level.INFO,"maxdate >> "+maxdate);
		return maxdate;
	}
	
	/**
	 * Inserts one row using a fresh connection that is closed afterwards. A SQL error is logged
	 * and swallowed, so the caller moves on to the next row.
	 */
	public static void insertData(bundleDataDumpView mdataview) {
		Connection con = getDBConnection();
		PreparedStatement pstmt = null;
		// Placeholder order must match the column list. There are 19 bound values, log_type is
		// passed through upper(), and the database fills last_run with current_date().
		String sql = "INSERT INTO " + schema + ".bundle "
				+ "(sysid,obs_ts,log_type,parse_status,bundle_id,bundle_name,rx_date,rx_source,parse_finish,parse_start"
				+ ",skip_size,rx_size,px_size,uncompression_start,uncompression_end,px_filecount,rx_filecount,load_id,node"
				+ ",last_run)" + "VALUES(?,?,upper(?),?,?,?,?,?,?,?" + ",?,?,?,?,?,?,?,?,?,current_date())";

		try {
			pstmt = con.prepareStatement(sql);
			pstmt.setString(1, mdataview.getSysid());
			pstmt.setString(2, mdataview.getObs_ts());
			pstmt.setString(3, mdataview.getLog_type());
			pstmt.setString(4, mdataview.getParse_status());
			pstmt.setString(5, mdataview.getBundle_id());
			pstmt.setString(6, mdataview.getBundle_name());
			pstmt.setString(7, mdataview.getRx_date());
			pstmt.setString(8, mdataview.getRx_source());
			pstmt.setString(9, mdataview.getParse_finish());
			pstmt.setString(10, mdataview.getParse_start());
			pstmt.setString(11, mdataview.getSkip_size());
			pstmt.setString(12, mdataview.getRx_size());
			pstmt.setString(13, mdataview.getPx_size());
			pstmt.setString(14, mdataview.getUncompression_start());
			pstmt.setString(15, mdataview.getUncompression_end());
			pstmt.setString(16, mdataview.getPx_filecount());
			pstmt.setString(17, mdataview.getRx_filecount());
			pstmt.setString(18, mdataview.getLoad_id());
			pstmt.setString(19, mdataview.getNode());
			pstmt.executeUpdate();
			con.close();
		} catch (SQLException e) {
			log.log(Level.SEVERE, "SQLException", e);
			e.printStackTrace();
			try {
				con.close();
			} catch (SQLException e1) {
				log.log(Level.SEVERE, "SQLException", e1);
				e1.printStackTrace();
			}
		}
	}
 
	
	 
	//Connection to Vertica 
	public static Connection getDBConnection() {
		// Opens a new connection on each call. On a missing driver or a failed connect it logs the
		// error and returns null.
		Connection conn = null;
		
		try {
			String driverName = "com.vertica.jdbc.Driver";
			
			// Loads the driver class so DriverManager can find it by URL.
			Class.forName(driverName);

			// Create a connection to the database
			conn = DriverManager.getConnection(db_url, db_username, db_password);
		} catch (ClassNotFoundException e) {
			// Could not find the database driver
			log.log(Level.SEVERE, "ClassNotFoundException", e);
			e.printStackTrace();
		} catch (SQLException e) {
			// Could not connect to the database
			log.log(Level.SEVERE, "SQLException", e);
			e.printStackTrace();
		}
		return conn;
	}


	/**
	 * Maps a JSON array onto view objects; the TypeToken keeps the generic element type that Gson
	 * needs.
	 */
	private static ArrayList<bundleDataDumpView> getMyData(String inString) {
		Type collectionType = new TypeToken<ArrayList<bundleDataDumpView>>() {}.getType();
		Gson json = new Gson();
		ArrayList<bundleDataDumpView> md = json.fromJson(inString, collectionType);
		return md;
	}


	/**
	 * Reads the login reply as a flat string-to-string JSON object and returns its Data entry, or
	 * null if that key is absent.
	 */
	private static String getData(String strCookie) {

		Type collectionType = new TypeToken<Hashtable<String, String>>() {}.getType();
		Gson json = new Gson();
		Hashtable<String, String> ht = json.fromJson(strCookie, collectionType);
		return ht.get("Data");
	}
  
	/**
	 * Holds one row. Gson fills the fields whose names match the JSON keys, which are the column
	 * aliases of the select in doImport. Every value stays a String and is bound with setString in
	 * insertData.
	 */
	public class bundleDataDumpView{
		private String sysid;
		private String obs_ts;
		private String log_type;
		private String parse_status;
		private String bundle_id;
		private String bundle_name;
		private String rx_date;
		private String rx_source;
		private String parse_finish;
		
		private String parse_start;
		private String	skip_size;
		private String	rx_size;
		private String	px_size;
		private String	uncompression_start;
		private String	uncompression_end;
		private String	px_filecount;
		private String	rx_filecount;
		private String load_id;
		private String node;
		
		public String getSysid() {
			return sysid;
		}
		public void setSysid(String sysid) {
			this.sysid = sysid;
		}
		public String getObs_ts() {
			return obs_ts;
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
		public String getParse_status() {
			return parse_status;
		}
		public void setParse_status(String parse_status) {
			this.parse_status = parse_status;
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
		public String getRx_date() {
			return rx_date;
		}
		public void setRx_date(String rx_date) {
			this.rx_date = rx_date;
		}
		public String getRx_source() {
			return rx_source;
		}
		public void setRx_source(String rx_source) {
			this.rx_source = rx_source;
		}
		public String getParse_finish() {
			return parse_finish;
		}
		public void setParse_finish(String parse_finish) {
			this.parse_finish = parse_finish;
		}
		public String getParse_start() {
			return parse_start;
		}
		public void setParse_start(String parse_start) {
			this.parse_start = parse_start;
		}
		public String getSkip_size() {
			return skip_size;
		}
		public void setSkip_size(String skip_size) {
			this.skip_size = skip_size;
		}
		public String getRx_size() {
			return rx_size;
		}
		public void setRx_size(String rx_size) {
			this.rx_size = rx_size;
		}
		public String getPx_size() {
			return px_size;
		}
		public void setPx_size(String px_size) {
			this.px_size = px_size;
		}
		public String getUncompression_start() {
			return uncompression_start;
		}
		public void setUncompression_start(String uncompression_start) {
			this.uncompression_start = uncompression_start;
		}
		public String getUncompression_end() {
			return uncompression_end;
		}
		public void setUncompression_end(String uncompression_end) {
			this.uncompression_end = uncompression_end;
		}
		public String getPx_filecount() {
			return px_filecount;
		}
		public void setPx_filecount(String px_filecount) {
			this.px_filecount = px_filecount;
		}
		public String getRx_filecount() {
			return rx_filecount;
		}
		public void setRx_filecount(String rx_filecount) {
			this.rx_filecount = rx_filecount;
		}
		public String getLoad_id() {
			return load_id;
		}
		public void setLoad_id(String load_id) {
			this.load_id = load_id;
		}
		public String getNode() {
			return node;
		}
		public void setNode(String node) {
			this.node = node;
		}
		
		
	} 

}
