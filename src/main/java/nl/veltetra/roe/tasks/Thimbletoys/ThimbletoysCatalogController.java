/*
 * Runs the Thimbletoys supplier feed as a single task. When iFull is 1 it reads the full catalog
 * feed and then sends the products; otherwise it reads the stock feed and sends stock updates.
 * Each step creates, initialises and executes a task in turn, with process-log start and complete
 * entries at level 1 around it. An exception in any step ends the run before the task's complete
 * entry is written.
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

public class ThimbletoysCatalogController extends AbstractTask {
  private Logger iLOGGER = null;
  private ProcessLogger iPROCESS_LOGGER = null;

  /**
   * Chooses the path in execute. 1 runs the full catalog path, and any other value runs the
   * stock-only path.
   */
  protected int iFull = 1;

  private String iLeverancierName = "Thimbletoys";

  @Override
  public void init() {
    // The loggers are assigned after super.init, so these values replace any that super.init left
    // in the shared LOGGER and PROCESS_LOGGER fields.
    initLog();

    super.init();

    iLOGGER = LogManager.getLogger(ThimbleToysController.class);
    LOGGER = LogManager.getLogger(ThimbleToysController.class);

    iPROCESS_LOGGER = ProcessLogManager.getLogger(ThimbleToysController.class);
    PROCESS_LOGGER = ProcessLogManager.getLogger(ThimbleToysController.class);
  }

  public void execute() {
    iPROCESS_LOGGER.start(getTaskDescription());

    // Retrieval runs before sending in both branches. If either step throws, the complete entry at
    // the end of execute is never logged.
    if (iFull == 1) {
      processCatalog();
      sendCatalog();
    }
    else {
      processCatalogStock();
      sendCatalogStock();
    }

    iPROCESS_LOGGER.complete(getTaskDescription());
  }

  private void processCatalog() {
    iPROCESS_LOGGER.start("Process catalog", 1);

    // Each call builds a new retrieval task, so no state is carried over between runs.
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
    lTask.setFilename("D:\\data\\roe\\thimbletoys\\datafeed.xml");
    lTask.execute();
    
    iPROCESS_LOGGER.complete("Process catalog", 1);
  }

  private void sendCatalog() {
    iPROCESS_LOGGER.start("Send catalog", 1);
    
    try {
      SendProducts lSendProd = new SendProducts();
      lSendProd.init();
      // The supplier name passed on is always Thimbletoys.
      lSendProd.setLeverancierName(this.iLeverancierName);
      lSendProd.execute();
    }
    catch (ApiException e) {
      // The ApiException becomes an unchecked exception with a fixed message and no cause
      // attached, so execute stops here.
      final String lMsg = "Error at Send catalog";
      LOGGER.error(lMsg);
      throw new RuntimeException(lMsg);
    }
    
    iPROCESS_LOGGER.complete("Send catalog", 1);
  }

  private void sendCatalogStock() {
    iPROCESS_LOGGER.start("Send catalog stock", 1);
    
    SendStockUpdate lSendProd = new SendStockUpdate();
    lSendProd.init();
    lSendProd.execute();
    
    iPROCESS_LOGGER.complete("Send catalog stock", 1);
  }

  @Override
  public String getTaskDescription() {
    return "ThimbleToys Catalog Controller";
  }
}
