/*
 * Runs product processing for one file. The caller must set the file name before each execute,
 * because work passes it on unchanged.
 */
package nl.veltetra.roe.techdata.pipelines;

import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.techdata.tasks.processProducts;

public class CatalogProducts extends AbstractTask {

    private String iFilename;

    public String getFilename() {
        return iFilename;
    }

    public void setFilename(String pFilename) {
        iFilename = pFilename;
    }

    @Override
    public String getTaskDescription() {
        return "Handle catalog product";
    }

    @Override
    protected Class<? extends AbstractTask> getImplementingClass() {
        return CatalogProducts.class;
    }


    @Override
    protected void work() {
        // A new processing task is created and initialised on every run.
        processProducts lProd = new processProducts();
        lProd.init();
        lProd.setFilename(getFilename());
        lProd.execute();
    }
}
