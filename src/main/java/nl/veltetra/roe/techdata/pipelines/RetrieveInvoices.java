/*
 * Fetches one Techdata invoice over HTTP, saves the response as an XML file in the configured
 * working directory, processes that file and sends the resulting invoice to EVA. The file path is
 * stored as the pipeline file name, which processInvoice reads back. The invoice id returned by
 * processing is the input for sending. The HTTP helpers build a fresh client per request and turn
 * error statuses into exceptions.
 */
package nl.veltetra.roe.techdata.pipelines;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XamWrapper;
import nl.veltetra.roe.eva.tasks.SendInvoice;
import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.techdata.tasks.ProcessInvoice;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.JdbcUtil;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class RetrieveInvoices extends AbstractPipeline {

	/**
	 * Set at the start of work; retrieveInvoice reads uri, token and workdir from it.
	 */
	private JdbcUtil.JdbcMap iInvoiceMessage = null;

	@Override
	public String getTaskDescription() {
		return "Retrieve Techdata invoices";
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return RetrieveInvoices.class;
	}

	@Override
	protected void work() {
		XamWrapper lXam = new XamWrapper();
		// Only the message-type lookup can throw ApiException here. It becomes a RuntimeException
		// with a fixed message and no cause, while failures in the later steps pass through as
		// they are.
		try {
			iInvoiceMessage = lXam.getMessageType("TECHDATA_INVOICE");
			String lFilename = retrieveInvoice();
			setFilename(lFilename);
			int lInvoiceId = processInvoice();
			sendInvoice(lInvoiceId);

		} catch (ApiException e) {
			String lMsg = "Error processing techdata invoice";
			LOGGER.error(lMsg);
			throw new RuntimeException(lMsg);
		}
	}

	private String retrieveInvoice() {
		// The request is a GET with no body, and the token goes in the query string. For uri "U"
		// and token "T" the endpoint is "U/outbound?mode=invoice&authcode=T".
		String lEndpoint = iInvoiceMessage.getString("uri") + "/outbound?mode=invoice" + "&authcode=" + iInvoiceMessage.getString("token");
		String lResponse = sendRequest(null, "GET", lEndpoint);
		LOGGER.debug("response: {}", lResponse);

		// workdir is joined without a separator, so it must end in one. The millisecond timestamp
		// separates runs. For example, "/data/" at 1700000000000 gives
		// "/data/invoice_1700000000000.xml".
		String fileNameBase = iInvoiceMessage.getString("workdir") + "invoice_" + (new Date()).getTime();
		String fileName = fileNameBase + ".xml";

		try {
			// The whole response body is written as UTF-8, and a write failure stops the run
			// before processing.
			FileUtils.write(new File(fileName), lResponse, StandardCharsets.UTF_8);
			return fileName;
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
	}

	private int processInvoice() {
		ProcessInvoice lInvoiceTask = new ProcessInvoice();
		lInvoiceTask.init();
		lInvoiceTask.setFileName(getFilename());
		lInvoiceTask.execute();

		// The id is read from the processing task after its execute has returned.
		return lInvoiceTask.getInvoiceId();
	}

	private void sendInvoice(int pInvoiceId) {
		SendInvoice lSendInvoice = new SendInvoice();
		lSendInvoice.init();
		lSendInvoice.setInvoiceId(pInvoiceId);
		try {
			// Unlike work, this keeps the ApiException as the cause.
			lSendInvoice.setLeverancierName("Techdata");
		} catch (ApiException e) {
			throw new RuntimeException(e);
		}
		lSendInvoice.execute();
	}

	private String sendRequest(String pXmlRequestBody, String pMethod, String pEndpoint) {
		PROCESS_LOGGER.start("send request", 1);
		String response;

		// Both the client and the response are closed when the block ends, on success or failure.
		try (CloseableHttpClient httpClient = buildHttpClient();
				CloseableHttpResponse httpResponse = httpClient.execute(buildRequest(pXmlRequestBody, pMethod, pEndpoint))) {

			// Any status of 400 or more logs the body and fails the run; lower statuses are read
			// as success.
			if (httpResponse.getStatusLine().getStatusCode() >= 400) {
				LOGGER.error(getTaskDescription() + " failed. Techdata repported status " + httpResponse.getStatusLine().getStatusCode());
				LOGGER.error("--Body: " + IOUtil.toString(httpResponse.getEntity().getContent()));
				throw new RuntimeException(getTaskDescription() + " failed. Techdata repported status " + httpResponse.getStatusLine().getStatusCode());
			}

			HttpEntity entity = httpResponse.getEntity();
			response = IOUtil.toString(entity.getContent());
			LOGGER.debug("response: {}", response);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// Reached only on success, since every failure above throws.
		PROCESS_LOGGER.complete("send request", 1);

		return response;
	}

	private HttpUriRequest buildRequest(String pXml, String pMethod, String pEndpoint) {
		LOGGER.debug("building web request");
		String mimeType = "application/x-www-form-urlencoded";
		String charset = "utf-8";
		ContentType contentType = ContentType.create(mimeType, Charset.forName(charset));
		LOGGER.debug("Content-Type: {}; charset={}", mimeType, charset);
		LOGGER.debug("body: {}", pXml);

		RequestBuilder builder = RequestBuilder.create(pMethod).setUri(pEndpoint);

		// The entity and content type are set only when a body is given, so the invoice GET goes
		// out without one.
		if (pXml != null) {
			HttpEntity entity = new StringEntity(pXml, contentType);
			builder.setEntity(entity);
		}

		return builder.build();
	}

	private CloseableHttpClient buildHttpClient() {
		// A new default client is built for each request and closed by sendRequest.
		return HttpClientBuilder.create().build();
	}

	public static void main(String[] args) {
		RetrieveInvoices lTask = new RetrieveInvoices();
		initLog();
		lTask.init();
		lTask.parseCommandline(args);
		lTask.execute();
	}

}
