package nl.veltetra.roe.api.jobaleisure.pipelines;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.jobaleisure.tasks.RetrieveShipmentConfirmation;
import nl.veltetra.roe.eva.tasks.SendShipmentConfirmation;
import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;

/**
 * Pipeline: apply a shipment confirmation file to the stored order, then send the shipment
 * confirmation for that order id to EVA.
 */
public class RetrieveShipmentConfirmations extends AbstractPipeline
{
	@Override
	public String getTaskDescription()
	{
		return "Retrieve Joba Leisure shipment confirmations";
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass()
	{
		return RetrieveShipmentConfirmations.class;
	}

	@Override
	protected void work()
	{
		// Create and run the task that handles the shipment confirmation input
		var lTask = new RetrieveShipmentConfirmation();
		lTask.init();
		lTask.setFileName(getFilename());
		lTask.execute();

		// Gather the intended parameters
		int lOrderId = lTask.getOrderId();

		// Create and run the task that sends the shipment confirmation to EVA
		var lSendShipmentConfirmation = new SendShipmentConfirmation();
		lSendShipmentConfirmation.init();
		// The order id comes from the retrieve task, so that task must have executed before this.
		lSendShipmentConfirmation.setOrderId(lOrderId);
		try
		{
			lSendShipmentConfirmation.setLeverancierName("JobaLeisure");
		}
		catch (ApiException e)
		{
			// Rethrown unchecked, which ends the pipeline before the confirmation is sent.
			throw new RuntimeException(e);
		}
		lSendShipmentConfirmation.execute();
	}

}
