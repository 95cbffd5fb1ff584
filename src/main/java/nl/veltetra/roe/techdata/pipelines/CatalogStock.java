package nl.veltetra.roe.techdata.pipelines;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.eva.tasks.SendStockUpdate;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.techdata.tasks.processStock;

public class CatalogStock extends AbstractTask {

    private String iFilename = null;

    public String getFilename() {
        return iFilename;
    }

    public void setFilename(String pFilename) {
        iFilename = pFilename;
    }

    @Override
    public String getTaskDescription() {
        return "Handle catalog stock";
    }

    @Override
    protected Class<? extends AbstractTask> getImplementingClass() {
        return CatalogStock.class;
    }

    /**
     * The stock file is processed first, then the stock update is sent for supplier "Techdata".
     * The send starts only after processing returns without throwing. An ApiException while
     * sending becomes a RuntimeException that carries only the step text.
     */
    @Override
    protected void work() {
        String lProcess = "Process stock file " + getFilename();
        PROCESS_LOGGER.start(lProcess, 1);
        // A fresh processStock is built for each call, so the same CatalogStock instance can be
        // reused for many files.
        processStock lProd = new processStock();
        lProd.init();
        lProd.setFilename(getFilename());
        lProd.execute();
        PROCESS_LOGGER.complete(lProcess, 1);

        lProcess = "Send stock update to EVA";
        PROCESS_LOGGER.start(lProcess, 1);
        try {
            SendStockUpdate lSendProd = new SendStockUpdate();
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
