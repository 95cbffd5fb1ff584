/*
 * Handles one supplier price file in two steps: the file is processed, then products are sent to
 * EVA for supplier "Techdata". Each step is wrapped in start and complete calls on the process
 * logger at level 1.
 */
package nl.veltetra.roe.techdata.pipelines;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.eva.tasks.SendProducts;
import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.techdata.tasks.processPrices;

public class CatalogPrices extends AbstractPipeline {

    @Override
    public String getTaskDescription() {
        return "Handle catalog product";
    }

    @Override
    protected Class<? extends AbstractTask> getImplementingClass() {
        return CatalogPrices.class;
    }

    @Override
    public void work() {
        // The file name is part of the step label, so the label differs for each file handled.
        String lProcess = "Process price file " + getFilename();
        PROCESS_LOGGER.start(lProcess, 1);
        processPrices lProd = new processPrices();
        lProd.init();
        lProd.setFilename(getFilename());
        lProd.execute();
        PROCESS_LOGGER.complete(lProcess, 1);

        lProcess = "Send products to EVA";
        PROCESS_LOGGER.start(lProcess, 1);
        // The send starts only after processing returned without throwing. An ApiException here
        // becomes a RuntimeException holding only the step text, so the complete call for this
        // step is skipped.
        try {
            SendProducts lSendProd = new SendProducts();
            lSendProd.init();
            lSendProd.setLeverancierName("Techdata");
            lSendProd.execute();
        } catch (ApiException e) {
            String lMsg = "Error at " + lProcess;
            LOGGER.error(lMsg);
            throw new RuntimeException(lMsg);
        }
        PROCESS_LOGGER.complete(lProcess, 1);
    }
}
