/*
 * Runs the Dimass stock conversion, then sends the stock update to EVA under the supplier name
 * Dimass, in that order. The filename stored here overrides the base pipeline's accessors and is
 * what ProcessStock reads.
 */
package nl.veltetra.roe.api.dimass.pipelines;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.dimass.tasks.ProcessStock;
import nl.veltetra.roe.eva.tasks.SendStockUpdate;
import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;

/**
 * Process and publish to EVA Dimass stock update.
 * 
 */
public class CatalogStock extends AbstractPipeline {
	
	private String iFilename = null;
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
		return "Handle catalog stock";
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return CatalogStock.class;
	}

	@Override
	protected void work() {
		String lProcess = "";
		
		// Initial conversion
		PROCESS_LOGGER.start(getTaskDescription());
		ProcessStock lProd = new ProcessStock();
		lProd.init();
		lProd.setFilename(getFilename());
		lProd.execute();
		
		// Send stock update to EVA
		try {
			lProcess = "Send products to EVA";
			PROCESS_LOGGER.start(lProcess, 1);
			SendStockUpdate lSendProd = new SendStockUpdate();
			lSendProd.init();
			lSendProd.setLeverancierName("Dimass");
			lSendProd.execute();
		} catch (ApiException e) {
			String lMsg = "Error sending stock update to EVA";
			LOGGER.error(lMsg);
			throw new RuntimeException(lMsg);
		}
		PROCESS_LOGGER.complete(lProcess, 1);
	}

}
