/*
 * For one Amacom order id, fetches the shipment data from Amacom, saves the raw JSON, converts it
 * to XML, reads the order id back from the XML with RetrieveShipmentConfirmation, and sends the
 * shipment confirmation to EVA for supplier "Amacom". work runs these steps in order, and the
 * filename moves from the JSON file to the XML file between them. setAmacomOrderId must be called
 * before running; if it is not, the request uses 0.
 */
package nl.veltetra.roe.api.amacom.pipelines;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.amacom.AmacomUtil;
import nl.veltetra.roe.api.amacom.tasks.RetrieveShipmentConfirmation;
import nl.veltetra.roe.eva.tasks.SendShipmentConfirmation;
import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.TransformJsonToXml;
import nl.knowledgeplaza.util.FileUtil;

import org.apache.http.Header;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;

public class RetrieveShipmentConfirmations extends AbstractPipeline {

	
	/**
	 * An int field defaults to 0, so without a call to setAmacomOrderId the query asks for
	 * order_id=0.
	 */
	private int iAmacomOrderId;
	
	
	public void setAmacomOrderId(int pAmacomOrderId) {
		iAmacomOrderId = pAmacomOrderId;
	}

	
	@Override
	public String getTaskDescription() {
		return "Retrieve Amacom shipment confirmations";
	}

	
	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return RetrieveShipmentConfirmations.class;
	}

	
	@Override
	protected void work() {
		File lShipmentConfirmation = this.retrieveShipmentConfirmation();
		this.setFilename(lShipmentConfirmation.getAbsolutePath());
		
		TransformJsonToXml lXmlTask = new TransformJsonToXml();
		String lOutfile = FileUtil.stripExtention(this.getFilename()) + ".xml";
		
		lXmlTask.init();
		lXmlTask.setInFilename(this.getFilename());
		lXmlTask.setOutFilename(lOutfile);
		
		lXmlTask.execute();
		
		// From here on the filename points to the XML file, which RetrieveShipmentConfirmation
		// reads instead of the JSON.
		this.setFilename(lOutfile);
		
		RetrieveShipmentConfirmation lTask = new RetrieveShipmentConfirmation();
		lTask.init();
		lTask.setFileName(this.getFilename());
		lTask.execute();
		
		// Retrieve order id from shipment confirmation file, necessary for sending to EVA
		int lOrderId = lTask.getOrderId();
		
		SendShipmentConfirmation lSendShipmentConfirmation = new SendShipmentConfirmation();
        lSendShipmentConfirmation.init();
        lSendShipmentConfirmation.setOrderId(lOrderId);
		try {
			// setLeverancierName can throw ApiException, which is wrapped with its cause.
			lSendShipmentConfirmation.setLeverancierName("Amacom");
		} catch (ApiException e) {
			throw new RuntimeException(e);
		}
        lSendShipmentConfirmation.execute();
	}

	
	private File retrieveShipmentConfirmation() {
		String lNow = AmacomUtil.formatDate(new Date());
		String lContentType = ContentType.APPLICATION_JSON.getMimeType();
		
		Header lKeyHeader = new BasicHeader("X-Api-Key","API_KEY_PLACEHOLDER");
		Header lDateHeader = new BasicHeader("X-Quecom-Date",lNow);
		Header lContentTypeHeader = new BasicHeader("Content-Type",lContentType);
		
		// %s formats the int order id as decimal text, for example 42 gives
		// ".../shipment?order_id=42".
		String lUri = String.format("%s/shipment?order_id=%s", AmacomUtil.getApiUrl(), this.iAmacomOrderId);
		
		LOGGER.info(lUri);
		
		InputStream lShipmentResponse = null;
		
		try {
			lShipmentResponse = Request.Get(lUri)
					.addHeader(lKeyHeader)
					.addHeader(lDateHeader)
					.addHeader(lContentTypeHeader)
					.execute().returnContent().asStream();
		} catch (IOException e) {
			throw new RuntimeException("Error retrieving shipment from Amacom", e);
		}
		
		File lShipmentFile = new File("amacom-shipment-confirmation.json");
		
		try {
			// The response stream is copied unparsed; REPLACE_EXISTING lets repeated runs
			// overwrite the fixed-name file instead of failing.
			Files.copy(lShipmentResponse, lShipmentFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new RuntimeException("Error writing " + lShipmentFile, e);
		}
		
		return lShipmentFile;
	}
	
	
	private List<String> retrieveOrderReferences() {
		List<String> lOrderReferences = new ArrayList<String>();

		return lOrderReferences;
	}
}
