/*
 * Runs the stock job: imports this pipeline's stock file through ProcessStock, then sends a stock
 * update to EVA for the JobaLeisure supplier through SendStockUpdate. An ApiException from the
 * send step is logged and rethrown as a RuntimeException, which ends work().
 */
package nl.veltetra.roe.api.jobaleisure.pipelines;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.jobaleisure.tasks.ProcessStock;
import nl.veltetra.roe.eva.tasks.SendStockUpdate;
import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;

public class CatalogStock extends AbstractPipeline
{
	private String iFilename = null;

	@Override
	public String getFilename()
	{
		return this.iFilename;
	}

	@Override
	public void setFilename(String pFilename)
	{
		this.iFilename = pFilename;
	}

	@Override
	public String getTaskDescription()
	{
		return "Handle catalog stock";
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass()
	{
		return CatalogStock.class;
	}

	@Override
	protected void work()
	{
		// Parameters
		String lProcess = "";

		// Update the stock in the product catalog
		PROCESS_LOGGER.start(getTaskDescription());

		// Initialised, given the pipeline's filename and executed in that order; if the import
		// throws, the send step below is never attempted.
		ProcessStock lProd = new ProcessStock();
		lProd.init();
		lProd.setFilename(this.getFilename());
		lProd.execute();

		// Send the products to EVA
		try
		{
			lProcess = "Send products to EVA";
			PROCESS_LOGGER.start(lProcess, 1);

			SendStockUpdate lSendProd = new SendStockUpdate();
			lSendProd.init();
			lSendProd.setLeverancierName("JobaLeisure");
			lSendProd.execute();
		}
		catch (ApiException e)
		{
			String lMsg = "Error sending stock update to EVA";

			LOGGER.error(lMsg);
			throw new RuntimeException(lMsg);
		}

		// Logged only after a successful send, using the same process text as the start call above
		// so the two entries pair up.
		PROCESS_LOGGER.complete(lProcess, 1);
	}
}
