/*
 * Loads a Dimass invoice file and forwards the resulting invoice to EVA. If the file name ends in
 * "json", the file is first converted to XML and the pipeline's filename is repointed to that XML.
 * ProcessInvoice then reads the file and exposes an invoice id. SendInvoice receives that id and
 * the supplier name Dimass.
 */
package nl.veltetra.roe.api.dimass.pipelines;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.dimass.tasks.ProcessInvoice;
import nl.veltetra.roe.eva.tasks.SendInvoice;
import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.TransformJsonToXml;
import nl.knowledgeplaza.util.FileUtil;

/**
 * Process invoice and make it available for leveranciers in EVA
 * 
 */
public class RetrieveInvoices extends AbstractPipeline {
	
	@Override
	public String getTaskDescription() {
		return "Retrieve Joba Leisure invoices";
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return RetrieveInvoices.class;
	}

	@Override
	protected void work() {
		
		// The test checks only the name's suffix. Any other name goes to ProcessInvoice unchanged,
		// and getFilename must not be null here.
		if (getFilename().endsWith("json")) { 
			TransformJsonToXml lXmlTask = new TransformJsonToXml();
			String lOutfile = FileUtil.stripExtention(getFilename()) + ".xml";
			lXmlTask.init();
			lXmlTask.setInFilename(getFilename());
			lXmlTask.setOutFilename(lOutfile);
			lXmlTask.execute();
			setFilename(lOutfile);
		}
		
		ProcessInvoice lTask = new ProcessInvoice();
		lTask.init();
		lTask.setFileName(getFilename());
		lTask.execute();
		
		// The id is read only after execute has returned.
		int lInvoiceId = lTask.getInvoiceId();
		
		// execute sendinvoice
		
		SendInvoice lSendInvoice = new SendInvoice();
		lSendInvoice.init();
		lSendInvoice.setInvoiceId(lInvoiceId);
		// setLeverancierName declares ApiException, which is wrapped with its cause so that the
		// send never starts.
		try {
			lSendInvoice.setLeverancierName("Dimass");
		} catch (ApiException e) {
			throw new RuntimeException(e);
		}
		lSendInvoice.execute();
	}

}
