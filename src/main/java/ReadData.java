/*
 * Reads six command-line settings, logs in to a remote service over HTTP, and queries that
 * service's analytics endpoint for user-activity rows newer than the latest start timestamp
 * already stored in a database table. It then inserts each returned row into that table. main
 * stores the settings in static fields that every other method reads, so they must be set before
 * doImport runs. doImport reads the stored maximum through getLastRunDate and builds a URL-encoded
 * select whose filter depends on it. It sends the login response's Data value as the Cookie
 * header, parses the JSON array into ReadDataView objects with Gson, and passes each one to
 * insertData. Each database call opens and closes its own connection from getDBConnection.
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

public class ReadData {

	static String USER_AGENT = "Mozilla/5.0";
	static Logger log = Logger.getLogger(ReadData.class.getName());

	/**
	 * These six values are set only by main, from args[0] to args[5], and stay null until then.
	 */
	static String infoserver_ums = null;
	static String keyspace = null;
	static String schema = null;
	static String db_url = null;
	static String db_username = null;
	static String db_password = null;

	
	public static void main(String[] args) {
		
		try {
			// The log rotates across up to 10 files of at most 1 MiB each and appends to existing
			// files; if the handler cannot be created, records still go to the logger's default
			// handlers.
			FileHandler fh = new FileHandler("E://ums_extract//Bundle//ReadData-log.%u.%g.txt",1024*1024, 10, true);
			SimpleFormatter formatter = new SimpleFormatter();
			fh.setFormatter(formatter);
			log.addHandler(fh);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		log.log(Level.INFO,"Starts");
		// six arguments are read below
		if(args!=null && args.length>=6){
			 infoserver_ums = args[0];
			 keyspace = args[1];
			 schema = args[2];
			 db_url = args[3];
			 db_username = args[4];
			 db_password = args[5];
			
			 log.log(Level.INFO,"infoserver_ums > "+infoserver_ums);
			 log.log(Level.INFO,"keyspace > "+keyspace);
			 log.log(Level.INFO,"schema > "+schema);
			 log.log(Level.INFO,"udb_urlrl > "+db_url);
			 // db_password is not logged.
			 log.log(Level.INFO,"db_username > "+db_username);
			try {
				// Any exception from the import, whether HTTP, JSON or SQL, is printed here and
				// main returns normally.
				doImport();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{	
			log.log(Level.SEVERE,"Insufficient Input parameters.");
		}		
	}

	

	/**
	 * Logs in to the info server, fetches new user activity and stores it in the database.
	 * @throws Exception
	 */
	private static void doImport() throws Exception{

		// Paths are appended directly to infoserver_ums, so the base must end with a slash.
		String url = infoserver_ums+"v1/aa/app_login";
		URL obj = new URL(url);
		HttpURLConnection con = (HttpURLConnection) obj.openConnection();

		con.setRequestMethod("POST");

		con.setRequestProperty("User-Agent", USER_AGENT);
		con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

		// The credentials come from the INFOSERVER_EMAIL and INFOSERVER_PASSWORD environment
		// variables and are joined into the form body without encoding; an unset variable becomes
		// the text null.
		String urlParameters = "email="+System.getenv("INFOSERVER_EMAIL")+"&password="+System.getenv("INFOSERVER_PASSWORD")+"&conn_id=connHTTP";

		// Send post request
		con.setDoOutput(true);
		DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		wr.writeBytes(urlParameters);
		wr.flush();
		wr.close();

		// getResponseCode completes the request; a non-200 code is only logged, and getInputStream
		// below throws an IOException for error codes, which ends the import.
		int responseCode = con.getResponseCode();
		
		log.log(Level.INFO,"Sending 'POST' request to URL : " + url);
		// The regex masks everything from password= up to the next ampersand, so the credential is
		// not written to the log.
		log.log(Level.INFO,"Post parameters : " + urlParameters.replaceAll("password=[^&]*", "password=****"));
		if(responseCode ==200){
			log.log(Level.INFO,"Login Success > Respone code" + responseCode);
		}
		else{
			log.log(Level.SEVERE,"Login Failure > Respone code" + responseCode);
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String inputLine;
		StringBuffer response = new StringBuffer();

		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
		}
		in.close();

		// log result
		log.log(Level.INFO, response.toString());

		// The latest stored start_ts bounds the query so that only newer rows are fetched; null or
		// empty means the table has no rows and the full history is requested.
		String maxdate = getLastRunDate();

		// The select aliases the remote columns to ReadDataView's field names, so renaming an
		// alias breaks the Gson mapping; URLEncoder turns spaces into plus signs.
		StringBuffer urlBuff = new StringBuffer(infoserver_ums+"v1/analytics/select"+ URLEncoder.encode(" 4 as cust_id,ec as cust_name,email as username,sess_id as session_id,app as action_type,start_ts,end_ts,cast(start_ts as int) as time_epoch,cast(end_ts as int) as next_epoch,case when app='Dashboards' then details else null end  as report_type from "+keyspace+".user_activity where mfr ='ibm'","utf-8"));

		if(maxdate!=null && maxdate.length()>0){
			// The strict greater-than means a row stored at exactly the maximum timestamp is not
			// fetched again.
			urlBuff.append(URLEncoder.encode(" and start_ts> '"+maxdate+"'","UTF-8"));
		}

		// Ordering by start_ts makes the inserts run oldest first.
		urlBuff.append(URLEncoder.encode(" order by start_ts","UTF-8"));

		System.out.println(urlBuff.toString().replace("+", "%20"));

		// A literal plus sign in the query was already encoded as %2B, so this replace only
		// rewrites the plus signs that stand for spaces.
		obj = new URL(urlBuff.toString().replace("+", "%20"));
		con.connect();
		con = (HttpURLConnection) obj.openConnection();

		con.setRequestProperty("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		con.setRequestProperty("Accept-Encoding", "gzip, deflate, br");
		// The login response body must be a JSON object whose Data entry holds the cookie string.
		con.setRequestProperty("Cookie", getData(response.toString()));
		con.setRequestProperty("Connection", "keep-alive");

		con.setRequestProperty("Content-Length", "20");

		con.setRequestMethod("GET");
		// Only 200 and 302 proceed; any other code ends the import with nothing inserted.
		if(200==con.getResponseCode() || 302==con.getResponseCode()){
			BufferedReader in2 = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine2;
			StringBuffer response2 = new StringBuffer();


			while ((inputLine2 = in2.readLine()) != null) {
				response2.append(inputLine2);
			}
			in2.close();

			// Gson yields null for an empty body, in which case nothing is inserted; an SQL
			// failure on one row is logged inside insertData and the loop continues.
			ArrayList<ReadDataView> md = getMyData(response2.toString());
			int i = 0;
			if(md != null){
				log.log(Level.INFO, "Data Retrieved count "+md.size());
				for (ReadDataView mk : md){
					log.log(Level.INFO, "insert count" +(i++));

					insertData(mk);
				}
			}
		}
	}

	/***
	 * Fetching max date from Vertica DB
	 * @return Max record date from Vertica DB table
	 */
	private static String getLastRunDate() throws SQLException{
		Connection con = getDBConnection();
		String maxdate = null;
		// to_char gives the maximum as yyyy-mm-dd HH24:mi:ss, the text that doImport compares
		// against start_ts in the remote query; on an empty table max is null, so maxdate stays
		// null.
		String sql = "select to_char(max(start_ts),'yyyy-mm-dd HH24:mi:ss') as max_start_date from "+schema+".user_activity";
		try {
			PreparedStatement pstmt = con.prepareStatement(sql);
			ResultSet rs =  pstmt.executeQuery();
			if(rs.next()){
				maxdate = rs.getString("max_start_date");
			}
			con.close();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				con.close();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			// The exception is rethrown after the close so that doImport stops before fetching any
			// data.
			throw e;
		}
		log.log(Level.INFO, "maxdate >> " +maxdate);
		return maxdate;
	}
	/***
	 * Insert into table
	 */
	public static void insertData(ReadDataView mdataview){
		Connection con = getDBConnection();
		// The database fills created_date with the current date, and the other ten values are all
		// bound as strings.
		String sql = "INSERT INTO "+schema+".user_activity (cust_id,cust_name,username,start_ts,end_ts,time_epoch,next_epoch,session_id,action_type,report_type,created_date)"+"VALUES(?,?,?,?,?,?,?,?,?,?,current_date())";
		try {
			PreparedStatement pstmt = con.prepareStatement(sql);

			pstmt.setString(1,mdataview.getCust_id());
			pstmt.setString(2,  mdataview.getCust_name());
			pstmt.setString(3, mdataview.getUsername());
			pstmt.setString(4,  mdataview.getStart_ts());
			pstmt.setString(5,  mdataview.getEnd_ts());
			pstmt.setString(6, mdataview.getTime_epoch());
			pstmt.setString(7,  mdataview.getNext_epoch());
			pstmt.setString(8, mdataview.getSession_id());
			pstmt.setString(9, mdataview.getAction_type());
			pstmt.setString(10,  getString(mdataview.getReport_type()));
			pstmt.executeUpdate();
			con.close();
		} catch (SQLException e) {
			log.log(Level.SEVERE, "SQLException",e);
			e.printStackTrace();
			try {
				con.close();
			} catch (SQLException e1) {
				log.log(Level.SEVERE, "SQLException",e1);
				e1.printStackTrace();
			}
		}

	}
	/**
	 * Remove unwanted strings
	 */
	private static String getString(ArrayList<String> report_type) {
		// Only the first element is used, with brackets, braces and both quote characters removed;
		// for example {"a":1} becomes a:1, and a null or empty list yields the empty string.
		String key = "";
		if(report_type!=null && report_type.size()>0){
			key = report_type.get(0);
			key = key.replaceAll("\\[","");
			key = key.replaceAll("]", "");
			key = key.replaceAll("\\{", "");
			key = key.replaceAll("}", "");
			key = key.replaceAll("\"", "");
			key = key.replaceAll("'", "");
		}

		return key;
	}
	/***
	 * Getting vertica db connection
	 */
	public static Connection getDBConnection() {
		// After logging the cause, this returns null if the driver class cannot be loaded or the
		// connection fails.
		Connection conn = null;
		try {
			String driverName = "com.vertica.jdbc.Driver";
			// Loading the driver class by name registers it with DriverManager before
			// getConnection is called.
			Class.forName(driverName);
			conn = DriverManager.getConnection(db_url, db_username, db_password);
		} catch (ClassNotFoundException e) {
			log.log(Level.SEVERE, "ClassNotFoundException",e);
			e.printStackTrace();
		} catch (SQLException e) {
			log.log(Level.SEVERE, "SQLException",e);
			e.printStackTrace();
		}
		return conn;
	}

	private static ArrayList<ReadDataView> getMyData(String inString){
		System.out.println(inString);
		// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
		// ReadDataView objects whose fields are matched to the JSON keys by name.
		Type collectionType = new TypeToken<ArrayList<ReadDataView>>(){}.getType();
		Gson json = new Gson();
		ArrayList<ReadDataView> md = json.fromJson(inString, collectionType);
		return md;
	}

	private static String getData(String strCookie){
		Type collectionType = new TypeToken<Hashtable<String,String>>(){}.getType();
		Gson json = new Gson();
		Hashtable<String,String> ht = json.fromJson(strCookie, collectionType);
		// This returns null when the object has no Data key.
		return ht.get("Data");
	}

	/**
	 * Holds one row of the remote result: Gson fills the fields by name, and insertData reads them
	 * through the getters, using only the first entry of report_type.
	 */
	class ReadDataView{
		private String cust_id;
		private String cust_name;
		private String action_type;
		private String username;
		private String start_ts;
		private String session_id;
		private String next_epoch;
		private String time_epoch;
		private String end_ts;
		private ArrayList<String> report_type;
		public String getCust_id() {
			return cust_id;
		}
		public String getCust_name() {
			return cust_name;
		}
		public  ArrayList<String> getReport_type() {
			return report_type;
		}
		public void setCust_id(String cust_id) {
			this.cust_id = cust_id;
		}
		public void setCust_name(String cust_name) {
			this.cust_name = cust_name;
		}
		public String getAction_type() {
			return action_type;
		}
		public void setAction_type(String action_type) {
			this.action_type = action_type;
		}
		public String getUsername() {
			return username;
		}
		public void setUsername(String username) {
			this.username = username;
		}
		public String getStart_ts() {
			return start_ts;
		}
		public void setStart_ts(String start_ts) {
			this.start_ts = start_ts;
		}
		public String getSession_id() {
			return session_id;
		}
		public void setSession_id(String session_id) {
			this.session_id = session_id;
		}
		public String getNext_epoch() {
			return next_epoch;
		}
		public void setNext_epoch(String next_epoch) {
			this.next_epoch = next_epoch;
		}
		public String getTime_epoch() {
			return time_epoch;
		}
		public void setTime_epoch(String time_epoch) {
			this.time_epoch = time_epoch;
		}
		public String getEnd_ts() {
			return end_ts;
		}
		public void setEnd_ts(String end_ts) {
			this.end_ts = end_ts;
		}
		public void setReport_type(ArrayList<String> report_type) {
			this.report_type = report_type;
		}

	}
}
