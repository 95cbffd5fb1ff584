/*
 * Sends one order confirmation as a JSON POST. work reads the order and its lines through iXAM,
 * buildJsonRequestBody turns them into one JSON object, and sendJsonRequest posts it through
 * buildRequest. iXAM is created in init, so init must run before setLeverancierName, which uses
 * iXAM to fill iMsg with the target uri and token. iMsg must be set before work sends. setOrderId
 * supplies the order, each step is wrapped in PROCESS_LOGGER start and complete calls, and
 * failures are rethrown as RuntimeException.
 */
package nl.veltetra.roe.eva.tasks;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.Charset;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XamWrapper;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.JdbcUtil.JdbcList;
import nl.knowledgeplaza.util.JdbcUtil.JdbcMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * <p>
 * SendOrderConfirmation class.
 * </p>
 * 
 */
public class SendOrderConfirmation extends AbstractTask {
	/**
	 * Null until init runs, so calling setLeverancierName before init throws NullPointerException.
	 */
	private XamWrapper iXAM;
	/**
	 * Order to confirm; it stays 0 if setOrderId is never called.
	 */
	private int iOrderId;
	private String iLeverancierName = null; 
	/**
	 * Holds the uri and token for the POST; null until setLeverancierName runs.
	 */
	private JdbcMap iMsg = null;

	/**
	 * <p>
	 * Setter for the field <code>orderId</code>.
	 * </p>
	 * 
	 * @param pOrderId
	 *            the orderId to set
	 */
	public void setOrderId(int pOrderId) {
		this.iOrderId = pOrderId;
	}

	/** {@inheritDoc} */
	@Override
	public String getTaskDescription() {
		return "Send order confirmation to EVA";
	}

	/** {@inheritDoc} */
	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return SendOrderConfirmation.class;
	}

	/** {@inheritDoc} */
	@Override
	public void init() {
		super.init();
		// The wrapper is created after super.init(), so setLeverancierName and work can use it
		// only once init has completed.
		iXAM = new XamWrapper();
	}		

	/** {@inheritDoc} */
	@Override
	protected void work() {
		// The steps run in order: order, lines, body, send. Any exception, checked or not, is
		// wrapped in a RuntimeException that keeps the original as its cause.
		try {
			JdbcMap lOrder = retrieveOrder();
			JdbcList lOrderLines = retrieveOrderLines(); 
			String lJson = buildJsonRequestBody(lOrder, lOrderLines);
			LOGGER.debug(lJson);
	        sendJsonRequest(lJson);
		} catch (Exception lEx) {
			throw new RuntimeException(lEx);
		}
	}

	/**
	 * @throws nl.veltetra.roe.api.ApiException 
	 */
	private JdbcMap retrieveOrder() throws ApiException {
		PROCESS_LOGGER.start("retrieve order", 1);
		JdbcMap lOrder = iXAM.getOrder(iOrderId);
		PROCESS_LOGGER.complete("retrieve order", 1);
		return lOrder;
	}

	/**
	 * @throws nl.veltetra.roe.api.ApiException 
	 */
	private JdbcList retrieveOrderLines() throws ApiException {
		PROCESS_LOGGER.start("retrieve order lines", 1);
		JdbcList lOrderLines = iXAM.getOrderLines(iOrderId);
		PROCESS_LOGGER.complete("retrieve order lines", 1);
		return lOrderLines;
	}
	
	/**
	 * Builds the EVA order confirmation JSON from the order header and its lines.
	 */
	private String buildJsonRequestBody(JdbcMap pOrder,
										JdbcList pOrderLines) throws JsonProcessingException {
		PROCESS_LOGGER.start("build JSON request body", 1);
		ObjectMapper lMapper = new ObjectMapper();
		ObjectNode lOrderNode = lMapper.createObjectNode();	
		
		// Sender is a fixed string here, whereas the invoice task reads it from the invoice
		// record.
		lOrderNode.put("Sender", "ExampleSender");
		lOrderNode.put("Reference", pOrder.getString("reference"));
		lOrderNode.put("OrderDate", pOrder.getString("order_date"));
		lOrderNode.put("CurrencyCode", pOrder.getString("currencycode"));
		
		ArrayNode lOrderLinesNode = lOrderNode.putArray("Lines");
		for (int i = 0; i < pOrderLines.size(); i++) {
			JdbcMap lOrderLine = pOrderLines.getRecord(i);
			ObjectNode lOrderLineNode = lMapper.createObjectNode();
			lOrderLineNode.put("BackendID", lOrderLine.getString("backend_id"));
			lOrderLineNode.put("Barcode", lOrderLine.getString("ean"));
			// Line values use the record's own getDouble and getInt, without the BigDecimal
			// handling the invoice task applies.
			lOrderLineNode.put("UnitPrice", lOrderLine.getDouble("unit_cost"));
			lOrderLineNode.put("UnitPriceInTax", lOrderLine.getDouble("unit_price_in_tax"));
			lOrderLineNode.put("TaxPercentage", lOrderLine.getDouble("tax_pct"));
			lOrderLineNode.put("TotalAmount", lOrderLine.getDouble("total_amount"));
			lOrderLineNode.put("OrderedQuantity", lOrderLine.getInt("quantity_ordered"));
			lOrderLineNode.put("BackOrderQuantity", lOrderLine.getInt("back_order_quantity"));
			lOrderLineNode.put("CancelledQuantity", lOrderLine.getInt("cancelled_quantity"));
			lOrderLineNode.put("DeliveredQuantity", lOrderLine.getInt("delivered_quantity"));
			lOrderLinesNode.add(lOrderLineNode);
		}
		
		PROCESS_LOGGER.complete("build JSON request body", 1);
		// Serialization runs after the step is logged complete, so a JsonProcessingException
		// surfaces after the step was marked complete.
		return lMapper.writeValueAsString(lOrderNode);
	}

	/**
	 * Posts the JSON body to the EVA endpoint; an HTTP status of 400 or higher fails the task.
	 */
	private void sendJsonRequest(String pJsonRequestBody) {
		PROCESS_LOGGER.start("send JSON request", 1);
        // The response is nested inside the client block, so the response is closed before the
        // client.
        try (CloseableHttpClient httpClient = buildHttpClient()) {
            try (CloseableHttpResponse httpResponse = httpClient.execute(buildRequest(pJsonRequestBody))) {
            	// Any status of 400 or higher fails. For example, 500 logs the status and body at
            	// error level and throws, while 200 logs the body at debug level and returns
            	// normally.
            	if (httpResponse.getStatusLine().getStatusCode() >= 400) {
            		LOGGER.error(this.getTaskDescription() + " failed. EVA repported status "
            				+ httpResponse.getStatusLine().getStatusCode());
            		LOGGER.error("--Body: " + IOUtil.toString(httpResponse.getEntity().getContent()));
            		throw new RuntimeException(this.getTaskDescription() + " failed. EVA repported status "
            				+ httpResponse.getStatusLine().getStatusCode());
            	} else {
            		LOGGER.debug("response: {}", IOUtil.toString(httpResponse.getEntity().getContent()));
            	}
            }
        } catch (IOException e) {
            // I/O failures are wrapped as RuntimeException, and the completion log below is then
            // skipped.
            throw new RuntimeException(e);
        }
		
		PROCESS_LOGGER.complete("send JSON request", 1);
	}

	private CloseableHttpClient buildHttpClient() {
		// A new client with default settings is built for each request and closed after it.
		return HttpClientBuilder.create().build();
	}

	private HttpUriRequest buildRequest(String pJson) {
		LOGGER.debug("building web request");
		// build a HTTP POST request and write the JSON bytes to the request's body
        String mimeType = "application/json";
        String charset = "utf-8";
        ContentType contentType = ContentType.create(mimeType, Charset.forName(charset));
        LOGGER.debug("Content-Type: {}; charset={}", mimeType, charset);
        LOGGER.debug("body: {}", pJson);
        String method = "POST";
        // Endpoint and token are read from iMsg here, so if setLeverancierName was never called
        // the send fails with a NullPointerException.
        String endpoint = iMsg.getString("uri");
        LOGGER.debug("Endpoint: {}", endpoint);
        HttpEntity entity = new StringEntity(pJson, contentType);
        RequestBuilder builder = RequestBuilder.create(method).setUri(endpoint).setEntity(entity);
        // Only a mask is logged; the token goes out unchanged from the token column.
        LOGGER.debug("Header Authorization: {}", "***");
        builder.setHeader("Authorization", iMsg.getString("token"));
        // The Content-Type header repeats, explicitly, the content type already set on the entity.
        builder.setHeader("Content-Type", "application/json;charset=UTF-8");
        builder.setHeader("Accept", "application/json");
        builder.setHeader("Accept-Charset", "utf-8");
        return builder.build();
	}

	/**
	 * @return the iLeverancierName
	 */
	public String getLeverancierName() {
		return iLeverancierName;
	}

	/**
	 * @param pLeverancierName the iLeverancierName to set
	 * @throws ApiException 
	 */
	public void setLeverancierName(String pLeverancierName) throws ApiException {
		// Resolves the ORDER_CONV message type through the account's instance_id. iLeverancierName
		// is set before the lookups, so it keeps the new name even if they throw.
		this.iLeverancierName = pLeverancierName;
		JdbcMap lFromAccount = iXAM.getLeverancierByName(pLeverancierName);
		String lEvaCode = iXAM.getTargetMessageCode(lFromAccount.getInt("instance_id"), "ORDER_CONV");
		this.iMsg = iXAM.getMessageType(lEvaCode);
	}

}
