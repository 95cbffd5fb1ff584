/*
 * Builds the shared test environment once per JVM: a fresh PostgreSQL database loaded from the
 * schema and config scripts, message-type directories moved under BASE, the supplier and outbound
 * stubs, and the web application in Jetty on a free port. The static helpers then give tests plain
 * SQL access, HTTP POSTs to the API, and the requests the outbound stub kept. setUp must run
 * before any other helper, because post needs the API URL it sets.
 */
package nl.veltetra.roe;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import stubs.AmacomStub;
import stubs.EvaStub;
import stubs.FtpStub;
import stubs.XmlGateStub;

/**
 * Shared set-up of the tests, once a JVM: a fresh database roe_test with the schema and the
 * configuration rows, its directories under target/test-var, the web application in Jetty and
 * the EVA stand-in.
 */
public class RoeTestSupport {

	/**
	 * BASE ends in a slash, so paths are built by plain concatenation, as in BASE + "stubs/eva".
	 */
	public static final String BASE = new File("target/test-var").getAbsolutePath() + "/";
	public static final ObjectMapper MAPPER = new ObjectMapper();
	private static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/";
	private static String cApiUrl;
	/** The FTP server of the tests, whose users a test may change. */
	public static FtpServer FTP_SERVER;

	public static synchronized void setUp() throws Exception {
		// cApiUrl is assigned last, so once it is set the environment is complete. synchronized
		// keeps two test classes from building it at the same time. A set-up that threw earlier is
		// attempted again on the next call.
		if (cApiUrl != null) return;
		FileUtils.deleteDirectory(new File(BASE));
		try (Connection lConn = DriverManager.getConnection(DB_URL + "postgres", "postgres", "");
				Statement lStmt = lConn.createStatement()) {
			// "with (force)" drops the database even while other sessions are still connected to
			// it.
			lStmt.execute("drop database if exists roe_test with (force)");
			lStmt.execute("create database roe_test");
		}
		// The property is set before the web application starts further down, so it is in place
		// when the application starts.
		System.setProperty("roe.url", DB_URL + "roe_test");
		try (Connection lConn = connect(); Statement lStmt = lConn.createStatement()) {
			// Each script is sent as one statement string, which the PostgreSQL driver runs as a
			// multi-statement query.
			lStmt.execute(Files.readString(Path.of("src/main/sql/schema.sql")));
			lStmt.execute(Files.readString(Path.of("stubs/sql/config.sql")));
		}
		// Every "var/" in the configured paths becomes BASE, so "var/x/in" turns into BASE +
		// "x/in" and all test files stay under target/test-var.
		update("update bp_msg_type set workdir = replace(workdir, 'var/', ?), archivedir = replace(archivedir, 'var/', ?)", BASE, BASE);
		for (Map<String, Object> lRow : query("select workdir, archivedir from bp_msg_type")) {
			new File((String) lRow.get("workdir")).mkdirs();
			new File((String) lRow.get("archivedir")).mkdirs();
		}
		// The stub on 8091 keeps each request it receives as a file under BASE + "stubs/eva".
		// evaCount and evaRequestsSince read that directory.
		EvaStub.start(8091, new File(BASE + "stubs/eva"));
		AmacomStub.start(8092, new File("stubs/data/amacom.json"), 2);
		XmlGateStub.start(8093, new File(BASE + "stubs/xmlgate"), "techdata-authcode");
		FTP_SERVER = FtpStub.start(2121, new File(BASE + "stubs/ftp"), "techdata:techdata-ftp,thimbletoys:thimbletoys-ftp");

		// Port 0 lets the server pick a free port, which is read back from the connector after
		// start.
		Server lServer = new Server(0);
		WebAppContext lContext = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading makes the web application use the classes already on the test
		// classpath.
		lContext.setParentLoaderPriority(true);
		lServer.setHandler(lContext);
		lServer.start();
		cApiUrl = "http://127.0.0.1:" + ((ServerConnector) lServer.getConnectors()[0]).getLocalPort() + "/api";
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(DB_URL + "roe_test", "postgres", "");
	}

	public static List<Map<String, Object>> query(String pSql, Object... pParams) throws SQLException {
		List<Map<String, Object>> lRows = new ArrayList<>();
		try (Connection lConn = connect(); PreparedStatement lStmt = lConn.prepareStatement(pSql)) {
			// JDBC parameters are 1-based, so pParams[0] binds the first "?".
			for (int i = 0; i < pParams.length; i++) lStmt.setObject(i + 1, pParams[i]);
			try (ResultSet lRs = lStmt.executeQuery()) {
				while (lRs.next()) {
					Map<String, Object> lRow = new LinkedHashMap<>();
					for (int i = 1; i <= lRs.getMetaData().getColumnCount(); i++) {
						// Column labels are the keys, so SQL aliases such as "line" or "v" name
						// the entries. LinkedHashMap keeps the select order.
						lRow.put(lRs.getMetaData().getColumnLabel(i), lRs.getObject(i));
					}
					lRows.add(lRow);
				}
			}
		}
		return lRows;
	}

	public static void update(String pSql, Object... pParams) throws SQLException {
		try (Connection lConn = connect(); PreparedStatement lStmt = lConn.prepareStatement(pSql)) {
			for (int i = 0; i < pParams.length; i++) lStmt.setObject(i + 1, pParams[i]);
			lStmt.execute();
		}
	}

	/** POSTs a body to the API path with an optional bearer token. */
	public static HttpResponse<String> post(String pPath, String pToken, String pContentType, byte[] pBody)
			throws IOException, InterruptedException {
		HttpRequest.Builder lRequest = HttpRequest.newBuilder(URI.create(cApiUrl + pPath))
				.header("Content-Type", pContentType).POST(HttpRequest.BodyPublishers.ofByteArray(pBody));
		// With a null token no Authorization header is sent at all.
		if (pToken != null) lRequest.header("Authorization", "Bearer " + pToken);
		return HttpClient.newHttpClient().send(lRequest.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> post(String pPath, String pToken, String pContentType, String pBody)
			throws IOException, InterruptedException {
		// getBytes uses the platform's default charset.
		return post(pPath, pToken, pContentType, pBody.getBytes());
	}

	/** The number of requests the EVA stand-in has kept so far. */
	public static int evaCount() {
		String[] lFiles = new File(BASE + "stubs/eva").list();
		// list returns null while the directory does not exist yet, which counts as 0 requests.
		return lFiles == null ? 0 : lFiles.length;
	}

	/** The bodies of the requests the EVA stand-in kept after the first pSince, with "path" added. */
	public static List<JsonNode> evaRequestsSince(int pSince) throws IOException {
		File[] lFiles = new File(BASE + "stubs/eva").listFiles();
		// Sorting by name is what puts the kept files in arrival order, so the first pSince
		// entries are the requests seen before.
		Arrays.sort(lFiles);
		List<JsonNode> lBodies = new ArrayList<>();
		for (File lFile : Arrays.copyOfRange(lFiles, pSince, lFiles.length)) {
			JsonNode lRequest = MAPPER.readTree(lFile);
			// Each kept file is JSON whose "body" field is itself a JSON string. That string is
			// parsed again and must be an object so that "path" can be added.
			com.fasterxml.jackson.databind.node.ObjectNode lBody = (com.fasterxml.jackson.databind.node.ObjectNode) MAPPER.readTree(lRequest.get("body").asText());
			lBody.put("path", lRequest.get("path").asText());
			lBodies.add(lBody);
		}
		return lBodies;
	}

	/** The catalog rows of a supplier as "backend_id ean description purchase_price in_stock is_incompleet". */
	public static List<String> catalog(String pIntName, String pBackendIdLike) throws SQLException {
		List<String> lRows = new ArrayList<>();
		for (Map<String, Object> lRow : query("select c.* from bp_catalog_vw c join bp_leverancier_vw l on l.instance_id = c.parent_id "
				+ "where l.int_name = ? and backend_id like ? order by backend_id", pIntName, pBackendIdLike)) {
			lRows.add(lRow.get("backend_id") + " " + lRow.get("ean") + " " + lRow.get("description") + " "
					+ lRow.get("purchase_price") + " " + lRow.get("in_stock") + " " + lRow.get("is_incompleet"));
		}
		return lRows;
	}

	public static String resource(String pName) throws IOException {
		// Names resolve from the classpath root and are decoded with the platform's default
		// charset.
		return new String(RoeTestSupport.class.getResourceAsStream("/" + pName).readAllBytes());
	}
}
