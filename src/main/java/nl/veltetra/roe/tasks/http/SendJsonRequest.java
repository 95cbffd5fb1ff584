/*
 * Posts a caller-supplied JSON string over HTTP and keeps the response body for the caller. The
 * caller sets the leverancier name, message type and request JSON through the setters, then work()
 * runs. work() first uses XamWrapper to look up the account by name, then the target message code
 * for the message type, then the message type record for that code, and stores that record in
 * iMsg. buildRequest reads the endpoint "uri" and the "token" from iMsg, so it can only run after
 * that lookup. After a status below 400, getResponseJson returns the body; any failure surfaces as
 * a RuntimeException.
 */
package nl.veltetra.roe.tasks.http;

import java.io.IOException;
import java.nio.charset.Charset;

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

/**
 * Sends a JSON request to one of our leveranciers over de EVA endpoint for this leverancier.  
 */
public class SendJsonRequest extends AbstractTask {
	
	
	private String iLeverancierName;
	private String iMessageType;
	/**
	 * Message type record found in work(); it supplies the endpoint URI and the Authorization
	 * token to buildRequest.
	 */
	private JdbcUtil.JdbcMap iMsg;
	private String iRequestJson;
	private String iResponseJson;
	
	/**
	 * Name of Leverancier.
	 * @param pLeverancierName
	 */
	public void setLeverancierName(String pLeverancierName) {
		iLeverancierName = pLeverancierName;
	}
	
	public void setMessageType(String pMessageType) {
		iMessageType = pMessageType;
	}
	
	/**
	 * 
	 * @param pJson - request to send as JSON document
	 */
	public void setRequestJson(String pJson) {
		iRequestJson = pJson;
	}
	
	
	/**
	 * retrieve the JSON document response from the HTTP request.
	 * @return the response body
	 */
	public String getResponseJson() {
		return iResponseJson;
	}

	@Override
	protected void work() {

		// determine the message type object
		
		try {
			XamWrapper lXAM = new XamWrapper();
			JdbcUtil.JdbcMap lFromAccount = lXAM.getLeverancierByName(iLeverancierName);
			// The account's "instance_id" together with the message type selects the code under
			// which the message type record is stored.
			String lEvaCode = lXAM.getTargetMessageCode(lFromAccount.getInt("instance_id"), iMessageType);
			iMsg = lXAM.getMessageType(lEvaCode);
		} catch (ApiException e) {
			// Lookup failures are rethrown unchecked, so no request is sent when any lookup step
			// fails.
			throw new RuntimeException(e);
		}
		
		// send request
		
		try (	CloseableHttpClient httpClient = buildHttpClient();
		        CloseableHttpResponse httpResponse = httpClient.execute(buildRequest(iRequestJson))) {
			// Any 4xx or 5xx status counts as failure: the body is logged for diagnosis and the
			// task aborts, leaving iResponseJson unchanged. The response and client are closed by
			// the try block in either case.
			if (httpResponse.getStatusLine().getStatusCode() >= 400) {
				LOGGER.error(getTaskDescription() + " failed. EVA repported status " + httpResponse.getStatusLine().getStatusCode());
				LOGGER.error("--Body: " + IOUtil.toString(httpResponse.getEntity().getContent()));
				throw new RuntimeException(getTaskDescription() + " failed. EVA repported status " + httpResponse.getStatusLine().getStatusCode());
			}
            
			// convert response to JSON document
			
            iResponseJson = IOUtil.toString(httpResponse.getEntity().getContent());

            // The body has already been read fully into a string, so it stays usable after the try
            // block closes the response and the client.
            LOGGER.debug("response: {}", iResponseJson);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	private CloseableHttpClient buildHttpClient() {
		return HttpClientBuilder.create()
				.build();
	}
	
	private HttpUriRequest buildRequest(String pJson) {
		LOGGER.debug("building web request");
		String mimeType = "application/json";
		String charset = "utf-8";
		ContentType contentType = ContentType.create(mimeType, Charset.forName(charset));
		LOGGER.debug("Content-Type: {}; charset={}", mimeType, charset);
		LOGGER.debug("body: {}", pJson);
		String method = "POST";
		// The target comes from the record found in work(); calling this before that lookup would
		// fail on a null iMsg.
		String endpoint = iMsg.getString("uri");
		LOGGER.debug("Endpoint: {}", endpoint);
		HttpEntity entity = new StringEntity(pJson, contentType);
		RequestBuilder builder = RequestBuilder.create(method).setUri(endpoint)
		        .setEntity(entity);
		
		// Only a placeholder is logged so the token stays out of the logs; the token is sent as
		// the Authorization value exactly as stored, with no scheme added.
		LOGGER.debug("Header Authorization: {}", "<hidden>");
		builder.setHeader("Authorization", iMsg.getString("token"));
		builder.setHeader("Content-Type", "application/json;charset=UTF-8");
		builder.setHeader("Accept", "application/json");
		builder.setHeader("Accept-Charset", "utf-8");
		    
		return builder.build(); 
	}

	@Override
	public String getTaskDescription() {
		return "Send JSON request to EVA";
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return SendJsonRequest.class;
	}

}
