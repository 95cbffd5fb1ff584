/*
 * Runs one supplier stock file through three steps in order: TransformDatafeed turns the file into
 * a CSV beside it, processStock reads that CSV, and SendStockUpdate sends the stock levels under a
 * fixed supplier name. setFilename must come before execute, because each step builds its path
 * from the stored name. The instance can be reused by changing the name between runs. Unlike the
 * product pipeline, the processing step gets its own process-log entry, labelled with the input
 * file.
 */
package nl.veltetra.roe.thimbletoys.pipelines;

import java.io.File;
import java.io.FilenameFilter;

import nl.benp.exchanger.logging.ProcessLogManager;
import nl.benp.exchanger.task.AbstractTask;
import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.eva.tasks.SendStockUpdate;
import nl.veltetra.roe.thimbletoys.tasks.TransformDatafeed;
import nl.veltetra.roe.thimbletoys.tasks.processStock;

import org.apache.logging.log4j.LogManager;

public class CatalogStock extends AbstractTask {

	/**
	 * Null until setFilename; the derived CSV path would then read "null.csv".
	 */
	private String iFilename = null;

	@Override
	public void init() {
		initLog();
		super.init();
		LOGGER = LogManager.getLogger(CatalogStock.class);
		PROCESS_LOGGER = ProcessLogManager.getLogger(CatalogStock.class);
	
	}

	@Override
	public void execute() {
		// Reused as the label of each sub-step in turn, so each complete() matches the start()
		// just before it.
		String lProcess = "";

		PROCESS_LOGGER.start(getTaskDescription());
		
		TransformDatafeed lFeed = new TransformDatafeed();
		lFeed.init();
		lFeed.setFilename(getFilename());
		// The input name plus ".csv" is the path processStock reads back below; for example,
		// stock_01.txt gives stock_01.txt.csv.
		lFeed.setOutFilename(getFilename()+".csv");
		lFeed.execute();
		
		lProcess = "Process stock file "+getFilename();
		PROCESS_LOGGER.start(lProcess, 1);
		processStock lProd = new processStock();
		lProd.init();
		lProd.setFilename(getFilename()+".csv");
		lProd.execute();
		PROCESS_LOGGER.complete(lProcess, 1);

		try {
			lProcess = "Send stock update to EVA";
			PROCESS_LOGGER.start(lProcess, 1);
			SendStockUpdate lSendProd = new SendStockUpdate();
			lSendProd.init();
			lSendProd.setLeverancierName("Thimbletoys");
			lSendProd.execute();
		} catch (ApiException e) {
			String lMsg = "Error sending stock update to EVA";
			LOGGER.error(lMsg);
			throw new RuntimeException(lMsg);
		}
		PROCESS_LOGGER.complete(lProcess, 1);
		
		PROCESS_LOGGER.complete(getTaskDescription());

	}
	
	/**
	 * The same text as CatalogProducts, so the process log cannot tell the two tasks apart by
	 * description.
	 */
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
