package nl.veltetra.roe.api.dimass.tasks;

import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.UpdateProductCatalog;

/**
 * Same import as ProcessProducts, but with type STOCK and its own temp table. No validation stored
 * procedure is set.
 */
public class ProcessStock extends AbstractTask {
    
    /** Input file. */
    private String iFilename = null;
    

    /**
     * Sets the filename of the file to be processed.
     *
     * @param pFilename The name of the input file.
     */
    public void setFilename(String pFilename) {
        iFilename = pFilename;
    }

    /**
     * Returns the filename of the file to be processed.
     *
     * @return The name of the input file.
     */
    public String getFilename() {
        return iFilename;
    }

    @Override
    public String getTaskDescription() {
        return "";
    }
    
    @Override
    protected Class<? extends AbstractTask> getImplementingClass() {
        return ProcessStock.class;
    }

    /**
     * setFilename must have been called before this runs. init() follows all setters and precedes
     * execute().
     */
    @Override
    protected void work() {
        // Implementation for catalog and stock are almost identical
        UpdateProductCatalog lUpdateProducts = new UpdateProductCatalog();
            lUpdateProducts.setFilename(iFilename);
            lUpdateProducts.setImportFormat("csv");
            lUpdateProducts.setDelimiter(";");
            lUpdateProducts.setSkipHeader(true);
            lUpdateProducts.setType("STOCK");
            lUpdateProducts.setTarget("Dimass");
            lUpdateProducts.setTempTable("roe_catalog_dimass_stock");
            lUpdateProducts.setReadProductsStoredProcedure("roe_catalog.dimass_update_stock()");
            lUpdateProducts.init();
            lUpdateProducts.execute();
    }
    
}
