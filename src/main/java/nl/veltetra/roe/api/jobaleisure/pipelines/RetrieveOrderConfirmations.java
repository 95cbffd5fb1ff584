package nl.veltetra.roe.api.jobaleisure.pipelines;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.jobaleisure.tasks.RetrieveOrderConfirmation;
import nl.veltetra.roe.eva.tasks.SendOrderConfirmation;
import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;

/**
 * Pipeline: apply an order confirmation file to the stored order, then send the confirmation for
 * that order id to EVA.
 */
public class RetrieveOrderConfirmations extends AbstractPipeline
{
	@Override
	public String getTaskDescription()
	{
		return "Retrieve Joba Leisure order confirmations";
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass()
	{
		return RetrieveOrderConfirmations.class;
	}

	@Override
	protected void work()
	{
		// Create and run the task that handles the order confirmation input
		var lTask = new RetrieveOrderConfirmation();
		lTask.init();
		lTask.setFileName(getFilename());
		lTask.execute();

		// Gather the intended parameters
		int lOrderId = lTask.getOrderId();

		// Create and run the task that sends the order confirmation to EVA
		var lSendOrderConfirmation = new SendOrderConfirmation();
		lSendOrderConfirmation.init();
		// The order id is read from the retrieve task, so that task must have executed first.
		lSendOrderConfirmation.setOrderId(lOrderId);
		try
		{
			lSendOrderConfirmation.setLeverancierName("JobaLeisure");
		}
		catch (ApiException e)
		{
			// Rethrown unchecked, which ends the pipeline before anything is sent.
			throw new RuntimeException(e);
		}
		lSendOrderConfirmation.execute();
	}

}
