/*
 * Loads a Dimass shipment confirmation and forwards it to EVA. A name ending in "json" is first
 * converted to XML and the pipeline's filename is updated to the XML path.
 * RetrieveShipmentConfirmation reads that file and exposes the order id. SendShipmentConfirmation
 * is given that order id and the supplier name Dimass, then runs.
 */
package nl.veltetra.roe.api.dimass.pipelines;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.dimass.tasks.RetrieveShipmentConfirmation;
import nl.veltetra.roe.eva.tasks.SendShipmentConfirmation;
import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.TransformJsonToXml;
import nl.knowledgeplaza.util.FileUtil;

/**
 * Process shipment confirmation and make it available for leveranciers in EVA
 * 
 */
public class RetrieveShipmentConfirmations extends AbstractPipeline {
	
	@Override
	public String getTaskDescription() {
		return "Retrieve Dimass shipment confirmations";
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return RetrieveShipmentConfirmations.class;
	}

	@Override
	protected void work() {
		
		// The check uses only the name's suffix. Any other file goes straight to the retrieve
		// task, and a null filename would throw here.
		if (getFilename().endsWith("json")) { 
			TransformJsonToXml lXmlTask = new TransformJsonToXml();
			String lOutfile = FileUtil.stripExtention(getFilename()) + ".xml";
			lXmlTask.init();
			lXmlTask.setInFilename(getFilename());
			lXmlTask.setOutFilename(lOutfile);
			lXmlTask.execute();
			setFilename(lOutfile);
		}
		
		RetrieveShipmentConfirmation lTask = new RetrieveShipmentConfirmation();
		lTask.init();
		lTask.setFileName(getFilename());
		lTask.execute();
		
		// The id is read after execute, and the shipment is sent to EVA by order id.
		int lOrderId = lTask.getOrderId();
		
		SendShipmentConfirmation lSendShipmentConfirmation = new SendShipmentConfirmation();
		lSendShipmentConfirmation.init();
		lSendShipmentConfirmation.setOrderId(lOrderId);
		try {
			// An ApiException from setLeverancierName is wrapped with its cause, so the
			// confirmation is not sent.
			lSendShipmentConfirmation.setLeverancierName("Dimass");
		} catch (ApiException e) {
			throw new RuntimeException(e);
		}
		lSendShipmentConfirmation.execute();
	}

}
