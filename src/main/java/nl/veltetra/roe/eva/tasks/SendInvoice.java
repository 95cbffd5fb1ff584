/*
 * Sends one invoice as a JSON POST. execute reads the invoice header and lines through iXAM,
 * buildJsonRequestBody adds the invoice's charges and discounts and builds one JSON object, and
 * sendJsonRequest posts it through buildRequest. The target URI and Authorization token come from
 * iMsg, which only setLeverancierName fills, so it must be called before execute or buildRequest
 * fails on a null iMsg. setInvoiceId must also be called first, or the id stays 0. Each step is
 * wrapped in PROCESS_LOGGER start and complete calls, and any failure is rethrown as a
 * RuntimeException.
 */
package nl.veltetra.roe.eva.tasks;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;

import nl.benp.exchanger.logging.ProcessLogManager;
import nl.benp.exchanger.task.AbstractTask;
import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XamWrapper;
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
import org.apache.logging.log4j.LogManager;

public class SendInvoice extends AbstractTask {
	
	/**
	 * Created in the constructor rather than in init, so setLeverancierName can already use it on
	 * a newly constructed task.
	 */
	private XamWrapper iXAM;
	/**
	 * Id of the invoice to send, 0 until setInvoiceId is called; execute reads it once, and
	 * buildJsonRequestBody reads it again for charges and discounts.
	 */
	private int iInvoiceId = 0;
	/**
	 * Message-type record whose uri and token columns address the POST; null until
	 * setLeverancierName runs.
	 */
	private JdbcMap iMsg = null;
	private String iLeverancierName = null; 

	/**
	 * <p>
	 * Constructor for SendInvoice.
	 * </p>
	 */
	public SendInvoice() {
		iXAM = new XamWrapper();
	}

	/** {@inheritDoc} */
	@Override
	public void init() {
		// Logging is set up before super.init(), and LOGGER and PROCESS_LOGGER are assigned after
		// it, so from here on they log under SendInvoice.
		initLog();
		super.init();
		this.LOGGER = LogManager.getLogger(SendInvoice.class);
		this.PROCESS_LOGGER = ProcessLogManager.getLogger(SendInvoice.class);
	
	}		
	
	/**
	 * <p>
	 * execute.
	 * </p>
	 */
	public void execute() {
		String process = "send invoice";
		PROCESS_LOGGER.start(process);
		int lInvoiceId = getInvoiceId();
		// Any failure here is rethrown, so the process log below is completed only when the
		// invoice was sent.
		try {
			// Header and lines are fetched before the body is built; charges and discounts are
			// fetched inside buildJsonRequestBody.
			JdbcMap lInvoice = iXAM.getInvoice(lInvoiceId);
			JdbcList lInvoiceLines = iXAM.getInvoiceLines(lInvoiceId);
			String lJson = buildJsonRequestBody(lInvoice, lInvoiceLines);
			LOGGER.debug(lJson);
			sendJsonRequest(lJson);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		PROCESS_LOGGER.complete(process);
	}

	/**
	 * Builds the EVA invoice JSON from the invoice header, its charges, discounts and lines.
	 */
	private String buildJsonRequestBody(JdbcMap pInvoice,
										JdbcList pInvoiceLines) throws JsonProcessingException, ApiException {
		PROCESS_LOGGER.start("build JSON request body", 1);
		ObjectMapper lMapper = new ObjectMapper();
		ObjectNode lInvoiceNode = lMapper.createObjectNode();	
		lInvoiceNode.put("Sender", pInvoice.getString("sender"));
		lInvoiceNode.put("InvoiceNumber", pInvoice.getString("invoice_number"));
		lInvoiceNode.put("InvoiceDate", pInvoice.getString("invoice_date"));
			
		// Charges and discounts use getInvoiceId(), the same id execute used; with no rows the
		// array is still written, e.g. "Charges":[].
		ArrayNode lInvoiceChargesNode = lInvoiceNode.putArray("Charges");
		JdbcList lCharges = iXAM.getInvoiceCharges(getInvoiceId());
		for (int i = 0; i < lCharges.size(); i++) { 
			JdbcMap lCharge = lCharges.getRecord(i);
			ObjectNode lChargeNode = lMapper.createObjectNode();
			lChargeNode.put("Amount", getDoubleFromMap(lCharge, "amount"));
			lChargeNode.put("IsDutyFree", lCharge.getString("is_duty_free"));
			lInvoiceChargesNode.add(lChargeNode);
		}
		
		ArrayNode lInvoiceDiscountNode = lInvoiceNode.putArray("Discounts");
		JdbcList lDiscounts = iXAM.getInvoiceDiscounts(getInvoiceId());
		for (int i = 0; i < lDiscounts.size(); i++) { 
			JdbcMap lDiscount = lDiscounts.getRecord(i);
			ObjectNode lDiscountNode = lMapper.createObjectNode();
			lDiscountNode.put("Amount", getDoubleFromMap(lDiscount, "amount"));
			lDiscountNode.put("IsDutyFree", lDiscount.getString("is_duty_free"));
			lInvoiceDiscountNode.add(lDiscountNode);
		}
		
		ArrayNode lInvoiceLinesNode = lInvoiceNode.putArray("Lines");
		for (int i = 0; i < pInvoiceLines.size(); i++) {
			JdbcMap lInvoiceLine = pInvoiceLines.getRecord(i);
			ObjectNode lInvoiceLineNode = lMapper.createObjectNode();
			lInvoiceLineNode.put("BackendID", lInvoiceLine.getString("backend_id"));
			// Reference comes from the invoice header, so every line carries the same value.
			lInvoiceLineNode.put("Reference", pInvoice.getString("reference"));
			// Quantities go through getIntFromMap, which drops the fraction: a BigDecimal 2.9
			// becomes 2.
			lInvoiceLineNode.put("DeliveredQuantity", getIntFromMap(lInvoiceLine, "delivered_quantity"));
			lInvoiceLineNode.put("InvoicedQuantity", getIntFromMap(lInvoiceLine, "invoiced_quantity"));
			lInvoiceLineNode.put("TaxRate", getDoubleFromMap(lInvoiceLine, "tax_rate"));
			lInvoiceLineNode.put("UnitPrice", getDoubleFromMap(lInvoiceLine, "unit_price"));
			lInvoiceLineNode.put("UnitPriceInTax", getDoubleFromMap(lInvoiceLine, "unit_price_in_tax"));
			// Per-line Discounts and Charges are written as empty arrays; invoice-level charges
			// and discounts are in the header arrays above.
			lInvoiceLineNode.putArray("Discounts");
			lInvoiceLineNode.putArray("Charges");
			lInvoiceLinesNode.add(lInvoiceLineNode);
		}
		
		// Totals come from header columns; a null column becomes JSON null, because put with a
		// null Double stores a null node.
		ObjectNode lTotal = lMapper.createObjectNode();
		lTotal.put("TaxAmount", getDoubleFromMap(pInvoice,"total_tax"));
		lTotal.put("InvoiceAmount", getDoubleFromMap(pInvoice,"total_invoice"));
		lTotal.put("DiscountAmount", getDoubleFromMap(pInvoice,"total_discount"));
		lTotal.put("ChargeAmount", getDoubleFromMap(pInvoice,"total_charge"));
		lInvoiceNode.set("Totals", lTotal);
		
		PROCESS_LOGGER.complete("build JSON request body", 1);
		// Serialization runs after the step is logged complete, so a JsonProcessingException here
		// surfaces after the step was marked complete.
		return lMapper.writeValueAsString(lInvoiceNode);
	}	
	
	/**
	 * Posts the JSON body to the EVA endpoint; an HTTP status of 400 or higher fails the task.
	 */
	private void sendJsonRequest(String pJsonRequestBody) {
		PROCESS_LOGGER.start("send JSON request", 1);
        // The response is nested inside the client block, so the response is closed first and the
        // client after it.
        try (CloseableHttpClient httpClient = buildHttpClient()) {
            try (CloseableHttpResponse httpResponse = httpClient.execute(buildRequest(pJsonRequestBody))) {
            	// Any status of 400 or higher fails. For example, 404 logs the status and response
            	// body at error level and then throws, while 200 logs the body at debug level and
            	// carries on.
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
            // I/O failures, such as connection errors, are wrapped so callers only see
            // RuntimeException, and the completion log below is then skipped.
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
        // Endpoint and token are read from iMsg here, so a missing setLeverancierName call only
        // shows up at send time, as a NullPointerException.
        String endpoint = iMsg.getString("uri");
        LOGGER.debug("Endpoint: {}", endpoint);
        HttpEntity entity = new StringEntity(pJson, contentType);
        RequestBuilder builder = RequestBuilder.create(method).setUri(endpoint).setEntity(entity);
        // Only a mask is logged; the real token goes out unchanged from the token column.
        LOGGER.debug("Header Authorization: {}", "***");
        builder.setHeader("Authorization", iMsg.getString("token"));
        // The Content-Type header repeats, explicitly, the content type already set on the entity.
        builder.setHeader("Content-Type", "application/json;charset=UTF-8");
        builder.setHeader("Accept", "application/json");
        builder.setHeader("Accept-Charset", "utf-8");
        return builder.build();
	}

	/** {@inheritDoc} */
	@Override
	public String getTaskDescription() {
		return "Send invoice to EVA";
	}

	/**
	 * <p>
	 * Getter for the field <code>invoiceId</code>.
	 * </p>
	 * 
	 * @return a int.
	 */
	public int getInvoiceId() {
		return iInvoiceId;
	}

	/**
	 * <p>
	 * Setter for the field <code>invoiceId</code>.
	 * </p>
	 * 
	 * @param pInvoiceId
	 *            the invoiceId to set
	 */
	public void setInvoiceId(int pInvoiceId) {
		this.iInvoiceId = pInvoiceId;
	}
	
	/**
	 * Reads a numeric column as Double, converting BigDecimal values; null stays null.
	 */
	private Double getDoubleFromMap(JdbcMap pMap, String pName) {
		// Checking for null first maps empty columns to null instead of reaching the casts below.
		if (pMap.getObject(pName) == null) {
			return null;
		} else {
			if (pMap.getObject(pName) instanceof BigDecimal) {
				BigDecimal lBigD = (BigDecimal) pMap.getObject(pName);
				// doubleValue may round: a BigDecimal 0.1 becomes the nearest double.
				return lBigD.doubleValue();
			} else {
				// A value that is neither null nor BigDecimal must already be a Double, or the
				// cast throws ClassCastException; an Integer value fails here.
				return (Double) pMap.getObject(pName);
			}
		}
	}	
	
	/**
	 * Reads a numeric column as Integer, converting BigDecimal values; null stays null.
	 */
	private Integer getIntFromMap(JdbcMap pMap, String pName) {
		if (pMap.getObject(pName) == null) {
			return null;
		} else {
			if (pMap.getObject(pName) instanceof BigDecimal) {
				BigDecimal lBigD = (BigDecimal) pMap.getObject(pName);
				return lBigD.intValue();
			} else {
				// As above, a value that is neither null nor BigDecimal must already be an
				// Integer; a Long value throws ClassCastException.
				return (Integer) pMap.getObject(pName);
			}
		}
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
		// Looks up the account by name, takes its instance_id, resolves the target message code
		// for INVOICE and loads that message type into iMsg. If a lookup throws, iMsg keeps its
		// old value, while iLeverancierName has already been changed.
		this.iLeverancierName = pLeverancierName;
		JdbcMap lFromAccount = iXAM.getLeverancierByName(pLeverancierName);
		String lEvaCode = iXAM.getTargetMessageCode(lFromAccount.getInt("instance_id"), "INVOICE");
		this.iMsg = iXAM.getMessageType(lEvaCode);
	}

}
