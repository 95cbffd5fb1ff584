/*
 * Runs one supplier product file through three steps in order: TransformDatafeed turns the file
 * into a CSV beside it, processProducts reads that CSV, and SendProducts sends the products under
 * a fixed supplier name. Every step takes its path from the stored filename, so setFilename must
 * be called before execute. One instance can be reused for many files by changing the name between
 * runs. Process-log entries wrap the whole task and the send step.
 */
package nl.veltetra.roe.thimbletoys.pipelines;

import java.io.File;
import java.io.FilenameFilter;

import nl.benp.exchanger.logging.ProcessLogManager;
import nl.benp.exchanger.task.AbstractTask;
import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.eva.tasks.SendProducts;
import nl.veltetra.roe.thimbletoys.tasks.TransformDatafeed;
import nl.veltetra.roe.thimbletoys.tasks.processProducts;

import org.apache.logging.log4j.LogManager;

public class CatalogProducts extends AbstractTask {

	/**
	 * Stays null until setFilename is called; execute would then build "null.csv" as the CSV path.
	 */
	private String iFilename = null;
	
	@Override
	public void init() {
		// The loggers are set after super.init(), so execute writes to loggers tied to this class.
		initLog();
		super.init();
		LOGGER = LogManager.getLogger(CatalogProducts.class);
		PROCESS_LOGGER = ProcessLogManager.getLogger(CatalogProducts.class);
	
	}

	@Override
	public void execute() {
		// Holds the current sub-step label so that complete() gets the same text as the matching
		// start().
		String lProcess = "";

		PROCESS_LOGGER.start(getTaskDescription());

		TransformDatafeed lFeed = new TransformDatafeed();
		lFeed.init();
		lFeed.setFilename(getFilename());
		// The output name is the input name plus ".csv", so /work/cat_01.xml becomes
		// /work/cat_01.xml.csv. That is the exact name processProducts reads below, so the two
		// lines must stay in step.
		lFeed.setOutFilename(getFilename()+".csv");
		lFeed.execute();

		processProducts lProd = new processProducts();
		lProd.init();
		lProd.setFilename(getFilename()+".csv");
		lProd.execute();
		
		try {
			lProcess = "Send products to EVA";
			PROCESS_LOGGER.start(lProcess, 1);
			SendProducts lSendProd = new SendProducts();
			lSendProd.init();
			lSendProd.setLeverancierName("Thimbletoys");
			lSendProd.execute();
		} catch (ApiException e) {
			String lMsg = "Error sending catalog to EVA";
			LOGGER.error(lMsg);
			throw new RuntimeException(lMsg);
		}
		PROCESS_LOGGER.complete(lProcess, 1);
		
		PROCESS_LOGGER.complete(getTaskDescription());
	}
	
	@Override
	public String getTaskDescription() {
		return "Handle catalog product";
	}
	
	private FilenameFilter filterFiles(final String fileNameStarts) {
		return new FilenameFilter() {
			public boolean accept(File dir,String name) {
				return name.toUpperCase().startsWith(fileNameStarts.toUpperCase());
			}
		};
	}

	public String getFilename() {
		return iFilename;
	}

	public void setFilename(String pFilename) {
		this.iFilename = pFilename;
	}
	
}
