/*
 * Defines a task that accepts a file name, but its work only logs the start and completion of the
 * task description, without reading or changing the file.
 */
package nl.veltetra.roe.techdata.tasks;

import java.io.File;
import java.util.List;

import nl.veltetra.roe.tasks.AbstractTask;

public class splitInvoice extends AbstractTask {

    private String iFilename = null;
    private List<File> iNewFiles = null;

    
    /**     
     * File to process
     * @return filname
     */
    public String getFilename() {
        return iFilename;
    }

    /**
     * set the filename for processing
     * @param pFilename filename to process
     */
    public void setFilename(String pFilename) {
        this.iFilename = pFilename;
    }
    
	@Override
	public String getTaskDescription() {
		return "Split techdata invocie";
	}
	
    @Override
    protected Class<? extends AbstractTask> getImplementingClass() {
        return splitInvoice.class;
    }


	
    @Override
    protected void work() {
        // Start and complete are logged back to back, so the process log shows the task as
        // finished with no sub-steps.
        PROCESS_LOGGER.start(this.getTaskDescription());                
        PROCESS_LOGGER.complete(this.getTaskDescription());
    }
	
	
}
