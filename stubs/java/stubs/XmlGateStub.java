/*
 * Stand-in for Techdata XMLGate, Techdata's outside order gateway (not part of ROE). A small HTTP
 * server on loopback. GET .../outbound?mode=<mode>&authcode=<token> hands out the messages queued
 * as files in <dir>/<mode> and then drops them: "order response" as an OrdRspEnv envelope of the
 * OrdRsp files, "dispatch advice" as a DesAdvEnv of the DesAdv files, "invoice" the oldest Invoic
 * file (404 when none is queued). A wrong authcode gets 403. POST .../inbound keeps the order
 * document as <dir>/inbound/<nr>.xml and answers with a short XML receipt.
 * Start: mvn -q exec:java -Dexec.mainClass=stubs.XmlGateStub (settings stub.xmlgate.port,
 * stub.xmlgate.dir, stub.xmlgate.authcode).
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nl.knowledgeplaza.util.ConfigurationProperties;

public class XmlGateStub {

	public static HttpServer start(int pPort, File pDir, String pAuthCode) throws IOException {
		HttpServer lServer = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
		lServer.createContext("/", pExchange -> {
			synchronized (XmlGateStub.class) {
				handle(pExchange, pDir, pAuthCode);
			}
		});
		lServer.start();
		return lServer;
	}

	private static void handle(HttpExchange pExchange, File pDir, String pAuthCode) throws IOException {
		String lPath = pExchange.getRequestURI().getPath();
		if (lPath.endsWith("/inbound") && pExchange.getRequestMethod().equals("POST")) {
			File lInbound = new File(pDir, "inbound");
			lInbound.mkdirs();
			int lNr = lInbound.list().length + 1;
			Files.write(new File(lInbound, lNr + ".xml").toPath(), pExchange.getRequestBody().readAllBytes());
			answer(pExchange, 200, "<OrderReceipt><Status>Received</Status><ReceiptID>" + lNr + "</ReceiptID></OrderReceipt>");
			return;
		}
		String lQuery = URLDecoder.decode(String.valueOf(pExchange.getRequestURI().getRawQuery()), StandardCharsets.UTF_8);
		String lMode = null;
		String lAuthCode = null;
		for (String lPair : lQuery.split("&")) {
			if (lPair.startsWith("mode=")) lMode = lPair.substring(5);
			if (lPair.startsWith("authcode=")) lAuthCode = lPair.substring(9);
		}
		if (!lPath.endsWith("/outbound") || lMode == null) {
			answer(pExchange, 404, "<Error>unknown request</Error>");
			return;
		}
		if (!pAuthCode.equals(lAuthCode)) {
			answer(pExchange, 403, "<Error>invalid authcode</Error>");
			return;
		}
		File[] lQueued = new File(pDir, lMode).listFiles();
		lQueued = lQueued == null ? new File[0] : lQueued;
		Arrays.sort(lQueued);
		StringBuilder lBody = new StringBuilder();
		if (lMode.equals("invoice")) {
			if (lQueued.length == 0) {
				answer(pExchange, 404, "<Error>no invoice queued</Error>");
				return;
			}
			lQueued = new File[] {lQueued[0]};
			lBody.append(body(lQueued[0]));
		} else {
			String lEnvelope = lMode.equals("order response") ? "OrdRspEnv" : "DesAdvEnv";
			lBody.append('<').append(lEnvelope).append('>');
			for (File lFile : lQueued) lBody.append(body(lFile));
			lBody.append("</").append(lEnvelope).append('>');
		}
		for (File lFile : lQueued) lFile.delete();
		answer(pExchange, 200, lBody.toString());
	}

	/** The file's text without its XML declaration. */
	private static String body(File pFile) throws IOException {
		return Files.readString(pFile.toPath()).replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
	}

	private static void answer(HttpExchange pExchange, int pStatus, String pBody) throws IOException {
		EvaStub.answer(pExchange, pStatus, "application/xml", pBody);
	}

	public static void main(String[] args) throws IOException {
		ConfigurationProperties lConfig = ConfigurationProperties.get();
		File lDir = new File(lConfig.get("stub.xmlgate.dir"));
		start(Integer.parseInt(lConfig.get("stub.xmlgate.port")), lDir, lConfig.get("stub.xmlgate.authcode"));
		System.out.println("XMLGate stand-in on 127.0.0.1:" + lConfig.get("stub.xmlgate.port") + ", messages in " + lDir.getAbsolutePath());
	}
}
