/*
 * Pipeline described as retrieving Amacom invoices; its work step throws
 * UnsupportedOperationException each time it is run.
 */
package nl.veltetra.roe.api.amacom.pipelines;

import java.io.File;

import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;

public class RetrieveInvoices extends AbstractPipeline {

	@Override
	public String getTaskDescription() {
		return "Retrieve Amacom invoices";
	}

	
	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return RetrieveInvoices.class;
	}

	
	@Override
	protected void work() {
		throw new UnsupportedOperationException();
	}
	
	private File retrieveInvoices() {
		return null;
	}
}
