/*
 * Builds a JSON stock report for one supplier and posts it to an HTTP endpoint. setLeverancierName
 * must run before execute: it stores the name and loads, through the XamWrapper, the message type
 * record whose "uri" and "token" buildRequest reads. execute looks the supplier up again and reads
 * its catalog. It then writes one product object per catalog record, serializes the tree and sends
 * it. A failure in any step surfaces as a RuntimeException.
 */
package nl.veltetra.roe.eva.tasks;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import nl.benp.exchanger.logging.ProcessLogManager;
import nl.benp.exchanger.task.AbstractTask;
import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XamWrapper;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.JdbcUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.logging.log4j.LogManager;

public class SendStockUpdate extends AbstractTask {

	/**
	 * Used only by setLeverancierName; execute creates its own wrapper.
	 */
	private XamWrapper iXAM;
	private String iLeverancierName = null;
	/**
	 * Message type record for the supplier's STOCK target. It stays null until setLeverancierName
	 * runs, and buildRequest dereferences it, so execute must come after that call.
	 */
	private JdbcUtil.JdbcMap iMsg = null;
	
	public SendStockUpdate() {
		iXAM = new XamWrapper();
	}
	
	/**
	 * The loggers are fetched again after super.init() so that log output is attributed to this
	 * class.
	 */
	@Override
	public void init() {
		// Initialize the log configuration.
		initLog();
		// Call base class initialization
		super.init();

		// Re-initialize the logger classes
		LOGGER = LogManager.getLogger(SendStockUpdate.class);
		PROCESS_LOGGER   = ProcessLogManager.getLogger(SendStockUpdate.class);
	}

	
	/**
	 * Runs three logged phases at indent 1 inside the overall "send stock data to EVA" entry: load
	 * the catalog, build the JSON, send it.
	 */
	public void execute() {
		PROCESS_LOGGER.start("send stock data to EVA");
		
		//---------------------------------------------------------------------------------------------
		// Get leverancier, EVA ID, catalog
		//---------------------------------------------------------------------------------------------
		String lProcess = String.format("retrieve %s catalog from db", getLeverancierName());
		PROCESS_LOGGER.start(lProcess, 1);

		XamWrapper lXAM = new XamWrapper();

		JdbcUtil.JdbcMap lLeverancier;
		JdbcUtil.JdbcList lCatalog;
		try {
			// A checked ApiException from either lookup is rethrown unchecked, which ends the task
			// before anything is sent.
			lLeverancier = lXAM.getLeverancierByName(this.getLeverancierName());
			// The supplier's instance_id keys the catalog lookup.
			int lLeverancierId = lLeverancier.getInt("instance_id");			
			lCatalog = lXAM.getCatalog(lLeverancierId);
		} catch (ApiException e) {
			throw new RuntimeException(e);
		}
		
		PROCESS_LOGGER.complete(lProcess, 1);
		
		//---------------------------------------------------------------------------------------------
		// serialize to JSON
		//---------------------------------------------------------------------------------------------
		lProcess = "build JSON stock update from catalog items";
		PROCESS_LOGGER.start(lProcess, 1);
		
		ObjectMapper lMapper = new ObjectMapper();
		
		ObjectNode lCatalogNode = lMapper.createObjectNode();
		// "Sender" comes from the supplier record's eva_name column, not from the name passed to
		// setLeverancierName.
		lCatalogNode.put("Sender",         lLeverancier.getString("eva_name"));
		lCatalogNode.put("InventoryDate",  getCurrentDateTimeIso());
		
		ArrayNode lProductsNode = lCatalogNode.putArray("Products");		
		// An empty catalog still produces a document, with an empty Products array.
		for (int i = 0; i<lCatalog.size(); i++) {
			JdbcUtil.JdbcMap lCatalogItem = lCatalog.getRecord(i);
			
			ObjectNode lProductNode = lMapper.createObjectNode();
			lProductNode.put("BackendID",       lCatalogItem.getString("backend_id"));
			lProductNode.put("Barcode",         lCatalogItem.getString("ean"));
			// in_stock is read as an int and written as a JSON number; the other two product
			// fields are strings.
			lProductNode.put("QuantityOnHand",  lCatalogItem.getInt("in_stock"));
			
			lProductsNode.add(lProductNode);
		}

		PROCESS_LOGGER.complete(lProcess, 1);
		
		//---------------------------------------------------------------------------------------------
		// send to EVA
		//---------------------------------------------------------------------------------------------
		lProcess = "send JSON document to EVA";
		PROCESS_LOGGER.start(lProcess, 1);
		
		String lJson;
		try {
			// Serialized once, so the same text is logged and used as the request body.
			lJson = lMapper.writeValueAsString(lCatalogNode);
			LOGGER.debug(lJson);
		} catch (JsonProcessingException e1) {
			throw new RuntimeException(e1);
		}
		
		// Both the client and the response are closed by try-with-resources, whether the request
		// succeeds or throws.
		try(CloseableHttpClient httpClient = this.buildHttpClient(); 
			CloseableHttpResponse httpResponse = httpClient.execute(this.buildRequest(lJson))) {
			
			// Any 4xx or 5xx status counts as failure. The status and response body are logged,
			// then a RuntimeException stops the task, so the completion entries are never logged.
			// Status codes below 400 fall through.
			if (httpResponse.getStatusLine().getStatusCode() >= 400) {
				LOGGER.error(getTaskDescription() + " failed. EVA repported status " + httpResponse.getStatusLine().getStatusCode());
				LOGGER.error("--Body: " + IOUtil.toString(httpResponse.getEntity().getContent()));
				throw new RuntimeException(getTaskDescription() + " failed. EVA repported status " + httpResponse.getStatusLine().getStatusCode());
			}

			// On success the response body is only logged at debug level; its content is not
			// inspected.
			LOGGER.debug("response: {}",IOUtil.toString(httpResponse.getEntity().getContent()));
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		PROCESS_LOGGER.complete(lProcess, 1);		
		PROCESS_LOGGER.complete("send stock data to EVA");		
	}

	/**
	 * Formats the current time in UTC with minute precision and a literal Z suffix, following the
	 * pattern yyyy-MM-ddTHH:mmZ with no seconds. A new SimpleDateFormat is created on each call,
	 * so the non-thread-safe formatter is never shared.
	 */
	private String getCurrentDateTimeIso() {
		TimeZone tz  = TimeZone.getTimeZone("UTC");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
		df.setTimeZone(tz);
		return df.format(new Date());
	}
	
	private CloseableHttpClient buildHttpClient() {
		return HttpClientBuilder.create().build();
	}
	
	/**
	 * Builds a POST to the message type's "uri" with the JSON as a UTF-8 entity. The "token" value
	 * is sent unchanged as the whole Authorization header.
	 */
	private HttpUriRequest buildRequest(String pJson) {	
		LOGGER.debug("building web request");
		
		final String mimeType = "application/json";
		final String charset = "utf-8";
	
		ContentType contentType = ContentType.create(mimeType, Charset.forName(charset));		
		LOGGER.debug("Content-Type: {}; charset={}", mimeType, charset);
		LOGGER.debug("body: {}", pJson);
		
		final String method = "POST";
		final String endpoint = iMsg.getString("uri");
		LOGGER.debug("Endpoint: {}", endpoint);
		
		HttpEntity entity = new StringEntity(pJson, contentType);
		
		RequestBuilder builder = RequestBuilder.create(method)
				.setUri(endpoint)
				.setEntity(entity);
	
		// The token itself is kept out of the debug log; only a placeholder is written.
		LOGGER.debug("Header Authorization: {}", "[hidden]");
		builder.setHeader(HttpHeaders.AUTHORIZATION, iMsg.getString("token"));
		// Content-Type is also set explicitly as a header, in addition to the content type carried
		// by the entity.
		builder.setHeader(HttpHeaders.CONTENT_TYPE, "application/json;charset=UTF-8");
		builder.setHeader(HttpHeaders.ACCEPT, "application/json");
		builder.setHeader(HttpHeaders.ACCEPT_CHARSET, "utf-8");
	
		return builder.build();
	}
	
	@Override
	public String getTaskDescription() {
		return "send stock update to eva";
	}
	
	public String getLeverancierName() {
		return iLeverancierName;
	}

	/**
	 * Besides storing the name, this loads the supplier's STOCK target message code and that
	 * code's message type into iMsg. If an ApiException is thrown, the name is already set but
	 * iMsg keeps its previous value.
	 */
	public void setLeverancierName(String pLeverancierName) throws ApiException {
		this.iLeverancierName = pLeverancierName;
		
		// Load the extra data from the database
		JdbcUtil.JdbcMap lFromAccount = iXAM.getLeverancierByName(pLeverancierName);

		String lEvaCode = iXAM.getTargetMessageCode(lFromAccount.getInt("instance_id"), "STOCK");
		iMsg = iXAM.getMessageType(lEvaCode);
	}
}
