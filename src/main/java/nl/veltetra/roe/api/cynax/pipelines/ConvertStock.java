package nl.veltetra.roe.api.cynax.pipelines;

import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;

/**
 * Cynax stock file to two csv files, one for sales and one for stock.
 * 
 */
public class ConvertStock extends AbstractPipeline {
	
	private String iFileName;	
	
	public void setFileName(String pFileName) {
		this.iFileName = pFileName;
	}
	
	@Override
	public String getTaskDescription() {
		return "Convert stock from one excel file to two csv files (sales and stock)";
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return ConvertStock.class;
	}

	/**
	 * With an empty body, executing this pipeline reads no file and writes nothing.
	 */
	@Override
	protected void work() {
	}

}
