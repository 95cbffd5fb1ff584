package nl.veltetra.roe.tasks;

import nl.benp.exchanger.logging.ProcessLogManager;

import org.apache.logging.log4j.LogManager;

/**
 * Extension of the exchanger abstract task that logs the start and completion
 * of the task and delegates the actual work to {@link #work()}.
 */
public abstract class AbstractTask extends nl.benp.exchanger.task.AbstractTask {

	private int iIndents;
	
	
	/**
	 * Loggers are named after getImplementingClass, so each subclass logs under its own name.
	 */
	@Override
	public void init() {
		// Initialize the log configuration.
		initLog();

		// Call base class initialization
		super.init();

		// Re-initialize the logger classes
		Class<? extends AbstractTask> lImplementingClass = this.getImplementingClass();
		LOGGER = LogManager.getLogger(lImplementingClass);
		PROCESS_LOGGER   = ProcessLogManager.getLogger(lImplementingClass);
		
		// Indents are reset here, so setIndents only takes effect when called after init.
		iIndents = 0;
	}
	
	/**
	 * If work throws, the completion line is not logged.
	 */
	public void execute() {
		PROCESS_LOGGER.start(this.getTaskDescription(), iIndents);
		work();
		PROCESS_LOGGER.complete(this.getTaskDescription(), iIndents);
	}
	
	/**
	 * Specify the number of indentations used for the process logging of this task.
	 * Default is 0.
	 * 
	 * @param pIndents
	 */
	public void setIndents(int pIndents) {
		iIndents = pIndents;
	}

	protected abstract Class<? extends AbstractTask> getImplementingClass();
	
	protected abstract void work();
}
