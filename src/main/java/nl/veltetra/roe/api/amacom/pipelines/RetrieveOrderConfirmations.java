/*
 * Pipeline described as retrieving Amacom order confirmations; its work step has an empty body, so
 * running it does nothing.
 */
package nl.veltetra.roe.api.amacom.pipelines;

import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;

public class RetrieveOrderConfirmations extends AbstractPipeline {

	@Override
	public String getTaskDescription() {
		return "Retrieve Amacom order confirmations";
	}

	
	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return RetrieveOrderConfirmations.class;
	}

	
	@Override
	protected void work() {
	}
}
