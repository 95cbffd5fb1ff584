/*
 * Runs the catalog job in two steps. It imports this pipeline's catalog file through
 * ProcessProducts, then sends the product catalog to EVA for the JobaLeisure supplier through
 * SendProducts. Each step is wrapped in a PROCESS_LOGGER start/complete pair keyed on the same
 * process text. An ApiException from the send step is logged and rethrown as a RuntimeException.
 */
package nl.veltetra.roe.api.jobaleisure.pipelines;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.jobaleisure.tasks.ProcessProducts;
import nl.veltetra.roe.eva.tasks.SendProducts;
import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;

public class CatalogProducts extends AbstractPipeline
{
	private String iFilename;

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
		return "Handle catalog product";
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass()
	{
		return CatalogProducts.class;
	}

	@Override
	protected void work()
	{
		// Parameters
		String lProcess = "";

		// Update the product catalog
		lProcess = "Process catalog file " + this.getFilename();
		PROCESS_LOGGER.start(lProcess, 1);

		// The task is initialised, given this pipeline's filename and executed, in the order every
		// task here follows; if the import throws, the send to EVA is never reached.
		ProcessProducts lProd = new ProcessProducts();
		lProd.init();
		lProd.setFilename(this.getFilename());
		lProd.execute();

		PROCESS_LOGGER.complete(lProcess, 1);

		// Send the products to EVA
		try
		{
			lProcess = "Send product catalog to EVA";
			PROCESS_LOGGER.start(lProcess, 1);

			SendProducts lSendProd = new SendProducts();
			lSendProd.init();
			lSendProd.setLeverancierName("JobaLeisure");
			lSendProd.execute();
		}
		catch (ApiException e)
		{
			String lMsg = "Error sending catalog to EVA";

			LOGGER.error(lMsg);
			throw new RuntimeException(lMsg);
		}

		// Reached only after a successful send, so a failed send leaves this process started but
		// never completed in the process log.
		PROCESS_LOGGER.complete(lProcess, 1);
	}
}
