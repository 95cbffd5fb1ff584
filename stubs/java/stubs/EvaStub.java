/*
 * Stand-in for EVA, the outside shop platform (not part of ROE). A small HTTP server on loopback
 * that takes the JSON POSTs ROE sends to the uri of EVA's message types, keeps each request as a
 * file <nr>.json (path, Authorization header, body) in its folder and answers 200 with a new
 * "ID", or 401 when the request has no Authorization header.
 * Start: mvn -q exec:java -Dexec.mainClass=stubs.EvaStub (settings stub.eva.port, stub.eva.dir).
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nl.knowledgeplaza.util.ConfigurationProperties;

public class EvaStub {

	private static final ObjectMapper cMapper = new ObjectMapper();

	public static HttpServer start(int pPort, File pDir) throws IOException {
		pDir.mkdirs();
		AtomicInteger lCounter = new AtomicInteger(pDir.list().length);
		HttpServer lServer = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
		lServer.createContext("/", pExchange -> handle(pExchange, pDir, lCounter));
		lServer.start();
		return lServer;
	}

	private static void handle(HttpExchange pExchange, File pDir, AtomicInteger pCounter) throws IOException {
		String lAuthorization = pExchange.getRequestHeaders().getFirst("Authorization");
		String lBody = new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (lAuthorization == null) {
			answer(pExchange, 401, "{\"error\":\"no authorization\"}");
			return;
		}
		int lId;
		synchronized (pCounter) {
			lId = pCounter.incrementAndGet();
			ObjectNode lRequest = cMapper.createObjectNode();
			lRequest.put("path", pExchange.getRequestURI().getPath());
			lRequest.put("authorization", lAuthorization);
			lRequest.put("body", lBody);
			cMapper.writerWithDefaultPrettyPrinter().writeValue(new File(pDir, String.format("%05d.json", lId)), lRequest);
		}
		answer(pExchange, 200, "{\"ID\":" + lId + "}");
	}

	static void answer(HttpExchange pExchange, int pStatus, String pBody) throws IOException {
		answer(pExchange, pStatus, "application/json", pBody);
	}

	static void answer(HttpExchange pExchange, int pStatus, String pContentType, String pBody) throws IOException {
		byte[] lBytes = pBody.getBytes(StandardCharsets.UTF_8);
		pExchange.getResponseHeaders().set("Content-Type", pContentType);
		pExchange.sendResponseHeaders(pStatus, lBytes.length);
		try (OutputStream lOut = pExchange.getResponseBody()) {
			lOut.write(lBytes);
		}
	}

	public static void main(String[] args) throws IOException {
		ConfigurationProperties lConfig = ConfigurationProperties.get();
		File lDir = new File(lConfig.get("stub.eva.dir"));
		start(Integer.parseInt(lConfig.get("stub.eva.port")), lDir);
		System.out.println("EVA stand-in on 127.0.0.1:" + lConfig.get("stub.eva.port") + ", requests in " + lDir.getAbsolutePath());
	}
}
