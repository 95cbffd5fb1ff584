package nl.veltetra.roe.api.jobaleisure.pipelines;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.jobaleisure.tasks.ProcessInvoice;
import nl.veltetra.roe.eva.tasks.SendInvoice;
import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;

/**
 * Pipeline: store an incoming invoice file, then send that stored invoice to EVA by its id.
 */
public class RetrieveInvoices extends AbstractPipeline
{
	@Override
	public String getTaskDescription()
	{
		return "Retrieve Joba Leisure invoices";
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass()
	{
		return RetrieveInvoices.class;
	}

	@Override
	protected void work()
	{
		// Create and run the task that saves the invoice to the database
		ProcessInvoice lTask = new ProcessInvoice();
		lTask.init();
		lTask.setFileName(this.getFilename());
		lTask.execute();

		// Gather the intended parameters
		int lInvoiceId = lTask.getInvoiceId();

		// Create and run the task that sends the invoice to EVA
		SendInvoice lSendInvoice = new SendInvoice();
		lSendInvoice.init();
		// The id exists only after the processing task has executed, so this must follow execute.
		lSendInvoice.setInvoiceId(lInvoiceId);
		try
		{
			lSendInvoice.setLeverancierName("JobaLeisure");
		}
		catch (ApiException e)
		{
			// Rethrown unchecked, which ends the pipeline before the invoice is sent.
			throw new RuntimeException(e);
		}
		lSendInvoice.execute();
	}

}
