/*
 * Loads a Dimass order confirmation and forwards it to EVA. A file whose name ends in "json" is
 * converted to XML first, and the pipeline's filename then points at the XML.
 * RetrieveOrderConfirmation reads the file and exposes the order id it handled.
 * SendOrderConfirmation is given that id and the supplier name Dimass.
 */
package nl.veltetra.roe.api.dimass.pipelines;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.dimass.tasks.RetrieveOrderConfirmation;
import nl.veltetra.roe.eva.tasks.SendOrderConfirmation;
import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.TransformJsonToXml;
import nl.knowledgeplaza.util.FileUtil;

/**
 * Process order confirmation and make it available to leveranciers in EVA
 * 
 */
public class RetrieveOrderConfirmations extends AbstractPipeline {
	
	@Override
	public String getTaskDescription() {
		return "Retrieve Dimass order confirmations";
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return RetrieveOrderConfirmations.class;
	}

	@Override
	protected void work() {
		
		// Only the suffix is checked, so an XML or other file skips conversion and is read as is.
		if (getFilename().endsWith("json")) { 
			TransformJsonToXml lXmlTask = new TransformJsonToXml();
			String lOutfile = FileUtil.stripExtention(getFilename()) + ".xml";
			lXmlTask.init();
			lXmlTask.setInFilename(getFilename());
			lXmlTask.setOutFilename(lOutfile);
			lXmlTask.execute();
			setFilename(lOutfile);
		}
		
		RetrieveOrderConfirmation lTask = new RetrieveOrderConfirmation();
		lTask.init();
		lTask.setFileName(getFilename());
		lTask.execute();
		
		// The order id is taken after execute, and it is the only value passed from the retrieve
		// step to the send step.
		int lOrderId = lTask.getOrderId();
		
		SendOrderConfirmation lSendOrderConfirmation = new SendOrderConfirmation();
		lSendOrderConfirmation.init();
		lSendOrderConfirmation.setOrderId(lOrderId);
		try {
			// An ApiException from setting the supplier stops the pipeline before execute, wrapped
			// with its cause.
			lSendOrderConfirmation.setLeverancierName("Dimass");
		} catch (ApiException e) {
			throw new RuntimeException(e);
		}
		lSendOrderConfirmation.execute();
	}

}
