/*
 * Stand-in for the Amacom API, an outside supplier API (not part of ROE). A small HTTP server on
 * loopback, answered from a JSON data file {"products": [...], "stock": {"<product_id>": n}}:
 * GET .../product?per_page=N[&page=P] gives a page of products with pagination.next while more
 * follow; POST .../stock with [{"product_id": n}] gives [{"product_id": n, "stock": s}]; POST
 * .../order keeps the order and answers [{"order_id": n, "reference": r}]. The last page's next is
 * null. A request without an X-Api-Key header gets 401, one whose X-Quecom-Date is no HTTP date 400.
 * Start: mvn -q exec:java -Dexec.mainClass=stubs.AmacomStub (settings stub.amacom.port,
 * stub.amacom.data, stub.amacom.pagesize: the most products a page holds).
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nl.knowledgeplaza.util.ConfigurationProperties;

public class AmacomStub {

	private static final ObjectMapper cMapper = new ObjectMapper();
	/** The orders received, in order of arrival. */
	public static final List<JsonNode> ORDERS = new ArrayList<>();

	public static HttpServer start(int pPort, File pData, int pPageSize) throws IOException {
		JsonNode lData = cMapper.readTree(pData);
		HttpServer lServer = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
		lServer.createContext("/", pExchange -> {
			try {
				handle(pExchange, lData, pPageSize, pPort);
			} catch (RuntimeException e) {
				EvaStub.answer(pExchange, 400, cMapper.createObjectNode().put("error", e.toString()).toString());
			}
		});
		lServer.start();
		return lServer;
	}

	private static void handle(HttpExchange pExchange, JsonNode pData, int pPageSize, int pPort) throws IOException {
		String lKey = pExchange.getRequestHeaders().getFirst("X-Api-Key");
		if (lKey == null || lKey.isEmpty()) {
			EvaStub.answer(pExchange, 401, "{\"error\":\"no X-Api-Key\"}");
			return;
		}
		DateTimeFormatter.RFC_1123_DATE_TIME.parse(pExchange.getRequestHeaders().getFirst("X-Quecom-Date"));
		String lPath = pExchange.getRequestURI().getPath();
		if (lPath.endsWith("/product") && pExchange.getRequestMethod().equals("GET")) {
			String lQuery = pExchange.getRequestURI().getQuery();
			int lPerPage = Math.min(Integer.parseInt(param(lQuery, "per_page", "100")), pPageSize);
			int lPage = Integer.parseInt(param(lQuery, "page", "1"));
			ArrayNode lAll = (ArrayNode) pData.get("products");
			ObjectNode lAnswer = cMapper.createObjectNode();
			ArrayNode lProducts = lAnswer.putArray("products");
			for (int i = (lPage - 1) * lPerPage; i < Math.min(lAll.size(), lPage * lPerPage); i++) {
				lProducts.add(lAll.get(i));
			}
			ObjectNode lPagination = lAnswer.putObject("pagination");
			if (lPage * lPerPage < lAll.size()) {
				lPagination.put("next", String.format("http://127.0.0.1:%d%s?per_page=%d&page=%d", pPort, lPath, lPerPage, lPage + 1));
			} else {
				lPagination.putNull("next");
			}
			EvaStub.answer(pExchange, 200, lAnswer.toString());
		} else if (lPath.endsWith("/stock") && pExchange.getRequestMethod().equals("POST")) {
			ArrayNode lAnswer = cMapper.createArrayNode();
			for (JsonNode lProduct : cMapper.readTree(pExchange.getRequestBody())) {
				String lId = lProduct.get("product_id").asText();
				lAnswer.addObject().put("product_id", lProduct.get("product_id").asInt())
						.put("stock", pData.get("stock").path(lId).asInt(0));
			}
			EvaStub.answer(pExchange, 200, lAnswer.toString());
		} else if (lPath.endsWith("/order") && pExchange.getRequestMethod().equals("POST")) {
			JsonNode lOrder = cMapper.readTree(pExchange.getRequestBody());
			int lId;
			synchronized (ORDERS) {
				ORDERS.add(lOrder);
				lId = ORDERS.size();
			}
			ArrayNode lAnswer = cMapper.createArrayNode();
			lAnswer.addObject().put("order_id", lId).put("reference", lOrder.path("reference").asText());
			EvaStub.answer(pExchange, 200, lAnswer.toString());
		} else {
			EvaStub.answer(pExchange, 404, "{\"error\":\"not found\"}");
		}
	}

	private static String param(String pQuery, String pName, String pDefault) {
		if (pQuery != null) {
			for (String lPair : pQuery.split("&")) {
				if (lPair.startsWith(pName + "=")) return lPair.substring(pName.length() + 1);
			}
		}
		return pDefault;
	}

	public static void main(String[] args) throws IOException {
		ConfigurationProperties lConfig = ConfigurationProperties.get();
		start(Integer.parseInt(lConfig.get("stub.amacom.port")), new File(lConfig.get("stub.amacom.data")),
				Integer.parseInt(lConfig.get("stub.amacom.pagesize")));
		System.out.println("Amacom API stand-in on 127.0.0.1:" + lConfig.get("stub.amacom.port"));
	}
}
