/*
 * Runs the Dimass catalog conversion, then sends the catalog to EVA under the supplier name
 * Dimass. The two steps happen in that order, and each is bracketed by PROCESS_LOGGER start and
 * complete with the same label and count. The iFilename field overrides the base pipeline's
 * accessors, so the ProcessProducts task reads the name stored here.
 */
package nl.veltetra.roe.api.dimass.pipelines;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.dimass.tasks.ProcessProducts;
import nl.veltetra.roe.eva.tasks.SendProducts;
import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;

/**
 * Process and publish to EVA Dimass catalog products.
 * 
 */
public class CatalogProducts extends AbstractPipeline {
	
	private String iFilename;
	@Override
	public String getFilename() {
		return iFilename;
	}

	@Override
	public void setFilename(String pFilename) {
		this.iFilename = pFilename;
	}
	
	@Override
	public String getTaskDescription() {
		return "Handle catalog product";
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return CatalogProducts.class;
	}

	@Override
	protected void work() {
		// lProcess keeps the current label, so that each complete call matches its start.
		String lProcess = "";
		
		// Initial conversion
		lProcess = "Process catalog file " + getFilename();
		PROCESS_LOGGER.start(lProcess, 1);
		ProcessProducts lProd = new ProcessProducts();
		lProd.init();
		lProd.setFilename(getFilename());
		lProd.execute();
		PROCESS_LOGGER.complete(lProcess, 1);
		
		// Send products to EVA
		try {
			lProcess = "Send product catalog to EVA";
			PROCESS_LOGGER.start(lProcess, 1);
			SendProducts lSendProd = new SendProducts();
			lSendProd.init();
			lSendProd.setLeverancierName("Dimass");
			lSendProd.execute();
		} catch (ApiException e) {
			String lMsg = "Error sending catalog to EVA";
			LOGGER.error(lMsg);
			throw new RuntimeException(lMsg);
		}
		// This line is reached only when the send succeeded, because the catch rethrows.
		PROCESS_LOGGER.complete(lProcess, 1);
	}

}
