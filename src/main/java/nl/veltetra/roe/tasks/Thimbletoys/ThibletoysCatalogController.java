/*
 * Runs a supplier catalog cycle as a chain of sub-tasks. With iFull set to 1 it imports the full
 * catalog and then sends products; with any other value it imports stock and then sends a stock
 * update. Each sub-task is created, initialised and executed in turn inside a process-log step.
 * init must run first, because execute uses the process logger set there.
 */
package nl.veltetra.roe.tasks.Thimbletoys;

import nl.benp.exchanger.logging.ProcessLogManager;
import nl.benp.exchanger.logging.ProcessLogger;
import nl.benp.exchanger.task.AbstractTask;
import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.eva.tasks.SendProducts;
import nl.veltetra.roe.eva.tasks.SendStockUpdate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThibletoysCatalogController extends AbstractTask {

	private Logger 		iLOGGER = null;
	private ProcessLogger 	iPROCESS_LOGGER = null;
	/**
	 * Mode switch read by execute, where 1 selects the full flow and any other value the stock
	 * flow; subclasses set it in their constructor.
	 */
	protected int 			iFull = 0;
	private String 			iLeverancierName = "Thimbletoys";

	@Override
	public void init() {

		initLog();
		super.init();

		iLOGGER = LogManager.getLogger(ThimbleToysController.class);
		LOGGER = LogManager.getLogger(ThimbleToysController.class);

		iPROCESS_LOGGER = ProcessLogManager.getLogger(ThimbleToysController.class);
		PROCESS_LOGGER = ProcessLogManager.getLogger(ThimbleToysController.class);
	}

	public void execute() {

        iPROCESS_LOGGER.start(getTaskDescription());

		if ( iFull == 1 ) {
	        processCatalog();
	        sendCatalog();
		} else {
			processCatalogStock();
	        sendCatalogStock();

		}

	   iPROCESS_LOGGER.complete(getTaskDescription());
	}


    private void processCatalog() {

        iPROCESS_LOGGER.start("Process catalog", 1);

        // Both import paths read the same feed file, so the feed must be in place before execute
        // runs.
        RetrieveCatalog lTask = new RetrieveCatalog();
        lTask.init();
        lTask.setFilename("D:\\data\\roe\\thimbletoys\\catalog\\datafeed.xml");
        lTask.execute();

        iPROCESS_LOGGER.complete("Process catalog", 1);
    }

    private void processCatalogStock() {

        iPROCESS_LOGGER.start("Process catalog", 1);

        RetrieveCatalogStock lTask = new RetrieveCatalogStock();
        lTask.init();

        lTask.setFilename("D:\\data\\roe\\thimbletoys\\catalog\\datafeed.xml");
        lTask.execute();

        iPROCESS_LOGGER.complete("Process catalog", 1);
    }

    private void sendCatalog() {

        iPROCESS_LOGGER.start("Send catalog", 1);
        try {

	        SendProducts lSendProd	= new SendProducts();
	        lSendProd.init();
	        lSendProd.setLeverancierName(iLeverancierName);
	        lSendProd.execute();
        } catch (ApiException e) {
			String lMsg = "Error at Send catalog";
			LOGGER.error(lMsg);
			throw new RuntimeException(lMsg);
        }
        

        iPROCESS_LOGGER.complete("Send catalog", 1);
    }

    private void sendCatalogStock() {

        iPROCESS_LOGGER.start("Send catalog stock", 1);
        
        // Unlike the product send, no supplier name is set on this task.
        SendStockUpdate lSendProd	= new SendStockUpdate();
        lSendProd.init();
        lSendProd.execute();

        iPROCESS_LOGGER.complete("Send catalog stock", 1);
    }

	@Override
	public String getTaskDescription() {

		return "ThimbleToys Catalog Controller";
	}

}
