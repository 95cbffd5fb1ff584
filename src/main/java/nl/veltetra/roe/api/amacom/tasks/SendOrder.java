/*
 * Posts an order JSON file to the Amacom order endpoint and logs the reply. work parses the file
 * named by iFileName into a Jackson tree and reserializes it as the request body. It sends three
 * headers with the request: an API key, a date from AmacomUtil.formatDate, and a JSON content
 * type. It expects the reply to be a JSON array. main runs the task from the command line with
 * this order of calls: logging, then init, then argument parsing, then execute.
 */
package nl.veltetra.roe.api.amacom.tasks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import nl.veltetra.roe.api.amacom.AmacomUtil;
import nl.veltetra.roe.tasks.AbstractTask;

import org.apache.http.Header;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;

public class SendOrder extends AbstractTask {

	/**
	 * This must be set before work, either by setFileName or, presumably, from the command line. A
	 * null value makes new File throw NullPointerException, which is not wrapped.
	 */
	private String iFileName;
	
	public void setFileName(String pFileName) {
		this.iFileName = pFileName;
	}
		
	@Override
	public String getTaskDescription() {
		return "Send order to Amacom";
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return SendOrder.class;
	}

	/**
	 * A missing or unparseable input file, a failed request or an unreadable reply aborts with a
	 * RuntimeException.
	 */
	@Override
	protected void work() {
		
		ObjectMapper lJsonMapper = new ObjectMapper();
		JsonNode lOrderNode;
		try {
			// The file is parsed before any request is built, so malformed JSON fails without
			// contacting the endpoint.
			lOrderNode = lJsonMapper.readValue(new File(iFileName), JsonNode.class);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		// The date header is taken once, at the moment the order is sent.
		String lNow = AmacomUtil.formatDate(new Date());
		String lContentType = ContentType.APPLICATION_JSON.getMimeType();
		Header lKeyHeader = new BasicHeader("X-Api-Key", "YOUR_API_KEY");
		Header lDateHeader = new BasicHeader("X-Quecom-Date", lNow);
		Header lContentTypeHeader = new BasicHeader("Content-Type", lContentType);
		ArrayNode lOrderResponseJson = null;
		try {
			// returnContent throws HttpResponseException, an IOException, for a status of 300 or
			// above, so error replies also end in the RuntimeException below.
			InputStream lOrderResponse = Request.Post(AmacomUtil.getApiUrl() + "/order").addHeader(lKeyHeader).addHeader(lDateHeader).addHeader(lContentTypeHeader).bodyByteArray(lJsonMapper.writeValueAsBytes(lOrderNode)).execute().returnContent().asStream();
			// A reply that is a JSON object rather than an array fails to bind to ArrayNode and is
			// also wrapped below.
			lOrderResponseJson = lJsonMapper.readValue(lOrderResponse, ArrayNode.class);
			LOGGER.info(lJsonMapper.writeValueAsString(lOrderResponseJson));
		} catch (IOException e) {
			throw new RuntimeException("Error sending order to Amacom", e);
		}
		
	}

	public static void main(String[] args) {
		SendOrder lTask = new SendOrder();
		initLog();
		lTask.init();
		lTask.parseCommandline(args);
		lTask.execute();
	}

}
