package nl.veltetra.roe.api.cynax.pipelines;

import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.TransformExcelToCsv;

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
	 * Writes each sheet of the stored workbook (the pipeline's filename) as a CSV file beside it.
	 */
	@Override
	protected void work() {
		TransformExcelToCsv lTransform = new TransformExcelToCsv();
		lTransform.init();
		lTransform.setInputFileName(getFilename());
		lTransform.execute();
	}

}
