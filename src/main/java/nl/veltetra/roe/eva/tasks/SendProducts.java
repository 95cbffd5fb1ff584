/*
 * Pushes one supplier's product catalog to EVA as a single JSON POST. setLeverancierName resolves
 * the supplier and its CATALOG message type, whose uri and token are kept in iMsg. It must run
 * before work, because buildRequest reads iMsg. work then reloads the supplier by name, reads its
 * catalog rows and maps each row onto a product object. It serialises the document and posts it
 * through a fresh HTTP client; database, serialisation and I/O failures, and any status of 400 or
 * above, end the task with a RuntimeException.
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

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XamWrapper;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.JdbcUtil;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class SendProducts extends AbstractTask {

    /**
     * Supplier name used for the database lookups, for the task description and for the log
     * process names.
     */
    private String iLeverancierName;
    /**
     * Message-type record that supplies the endpoint uri and the Authorization token; it stays
     * null until setLeverancierName has completed.
     */
    private JdbcUtil.JdbcMap iMsg = null;
    private XamWrapper iXAM;

    public SendProducts() {
        iXAM = new XamWrapper();
    }

    public void setLeverancierName(String pLeverancierName) throws ApiException {
        iLeverancierName = pLeverancierName;
        // The supplier's instance_id selects which message code is targeted for CATALOG messages,
        // and that code then selects the message-type record.
        JdbcUtil.JdbcMap lFromAccount = iXAM.getLeverancierByName(pLeverancierName);
        String lEvaCode = iXAM.getTargetMessageCode(lFromAccount.getInt("instance_id"), "CATALOG");
        iMsg = iXAM.getMessageType(lEvaCode);
    }

    @Override
    public String getTaskDescription() {
        return String.format("Push %s catalog to EVA", iLeverancierName);
    }

    @Override
    protected Class<? extends AbstractTask> getImplementingClass() {
        return SendProducts.class;
    }

    @Override
    protected void work() {
        //----------------------------------------------------------------------------------------------------- retrieve catalog from DB
        String lProcess = String.format("Retrieve %s catalog from DB", iLeverancierName);
        PROCESS_LOGGER.start(lProcess, 1);
        JdbcUtil.JdbcMap lLeverancier;
        JdbcUtil.JdbcList lCatalog;
        try {
            // The supplier is looked up again by name because its eva_name column is needed as the
            // Sender value below.
            lLeverancier = iXAM.getLeverancierByName(iLeverancierName);
            int lLeverancierId = lLeverancier.getInt("instance_id");
            lCatalog = iXAM.getCatalog(lLeverancierId);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }
        PROCESS_LOGGER.complete(lProcess,1);
        //----------------------------------------------------------------------------------------------------- generate JSON
        lProcess = "build JSON document from catalog items";
        PROCESS_LOGGER.start(lProcess,1);
        ObjectMapper lMapper = new ObjectMapper();
        ObjectNode lCatalogNode = lMapper.createObjectNode();
        lCatalogNode.put("Sender", lLeverancier.getString("eva_name"));
        // CatalogDate is the time of sending, not a database value.
        lCatalogNode.put("CatalogDate", getCurrentDateTimeIso());
        ArrayNode lProductsNode = lCatalogNode.putArray("Products");
        // Each catalog row becomes one product; an empty catalog still sends the document, with
        // Products as an empty array.
        for (int i=0; i<lCatalog.size(); i++) {
            JdbcUtil.JdbcMap lCatalogItem = lCatalog.getRecord(i);
            ObjectNode lProductNode = lMapper.createObjectNode();
            lProductNode.put("BackendID", lCatalogItem.getString("backend_id"));
            lProductNode.put("Barcode", lCatalogItem.getString("ean"));
            lProductNode.put("Brand", lCatalogItem.getString("brand"));
            lProductNode.put("Description", lCatalogItem.getString("description"));
            // PurchasePrice is written as a JSON number via getDouble, while every other product
            // field goes out as the stored string.
            lProductNode.put("PurchasePrice", lCatalogItem.getDouble("purchase_price"));
            lProductNode.put("CurrencyCode", lCatalogItem.getString("currency"));
            lProductsNode.add(lProductNode);
        }
        PROCESS_LOGGER.complete(lProcess,1);
        //----------------------------------------------------------------------------------------------------- send request
        lProcess = "send JSON document to EVA";
        PROCESS_LOGGER.start(lProcess,1);
        String lJson = null;
        try {
            // The same compact string is logged at debug level and then posted unchanged.
            lJson = lMapper.writeValueAsString(lCatalogNode);
            LOGGER.debug(lJson);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }

        // Try-with-resources closes the response and then the client, also when the status check
        // below throws.
        try (CloseableHttpClient httpClient = buildHttpClient()) {
            HttpUriRequest httpRequest = buildRequest(lJson);
            try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequest)) {
                // Any 4xx or 5xx status logs the status and the response body, then throws; the
                // exception carries only the status, so the body is found only in the error log.
                if (httpResponse.getStatusLine().getStatusCode() >= 400) {
                    LOGGER.error(getTaskDescription() + " failed. EVA repported status "+httpResponse.getStatusLine().getStatusCode());
                    LOGGER.error("--Body: "+ IOUtil.toString(httpResponse.getEntity().getContent()));
                    throw new RuntimeException(getTaskDescription()+" failed. EVA repported status "+httpResponse.getStatusLine().getStatusCode());
                }
                // A successful response body is logged at debug level and not otherwise inspected.
                LOGGER.debug("response: {}", IOUtil.toString(httpResponse.getEntity().getContent()));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        PROCESS_LOGGER.complete("send JSON request",1);
        PROCESS_LOGGER.complete(lProcess,1);
    }

    /**
     * Formats the current instant in UTC to minute precision with a literal Z, so seconds are
     * dropped. A new formatter per call means no formatter state is shared between calls.
     */
    private String getCurrentDateTimeIso() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        df.setTimeZone(tz);
        return df.format(new Date());
    }

    private CloseableHttpClient buildHttpClient() {
        // Builds a default client; work creates one per send and closes it afterwards.
        return HttpClientBuilder.create().build();
    }

    private HttpUriRequest buildRequest(String pJson) {
        LOGGER.debug("building web request");
        String mimeType = "application/json";
        String charset = "utf-8";
        ContentType contentType = ContentType.create(mimeType, Charset.forName(charset));
        LOGGER.debug("Content-Type: {}; charset={}",mimeType, charset);
        LOGGER.debug("body: {}", pJson);
        String method = "POST";
        // Reading iMsg here throws a NullPointerException if setLeverancierName was never called.
        String endpoint = iMsg.getString("uri");
        LOGGER.debug("Endpoint: {}",endpoint);
        HttpEntity entity = new StringEntity(pJson, contentType);
        RequestBuilder builder = RequestBuilder.create(method).setUri(endpoint).setEntity(entity);

        LOGGER.debug("Header Authorization: <hidden>");
        // The stored token is sent verbatim as the Authorization value, with no scheme prefix
        // added; the log line above deliberately omits it.
        builder.setHeader("Authorization", iMsg.getString("token"));
        builder.setHeader("Content-Type","application/json;charset=UTF-8");
        builder.setHeader("Accept","application/json");
        builder.setHeader("Accept-Charset","utf-8");
        return builder.build();
    }

}
