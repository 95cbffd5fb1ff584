package nl.veltetra.roe.api.dimass.tasks;

import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.UpdateProductCatalog;

/**
 * Imports a Dimass catalog file: a semicolon-delimited CSV whose first row is a header. It
 * delegates to UpdateProductCatalog with type CATALOG.
 */
public class ProcessProducts extends AbstractTask {
    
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
        return ProcessProducts.class;
    }

    /**
     * setFilename must have been called before this runs. init() is called only after every
     * setting is applied, and before execute().
     */
    @Override
    protected void work() {
        // Implementation for catalog and stock are almost identical
        UpdateProductCatalog lUpdateProducts = new UpdateProductCatalog();
            lUpdateProducts.setFilename(iFilename);
            lUpdateProducts.setImportFormat("csv");
            lUpdateProducts.setDelimiter(";");
            lUpdateProducts.setSkipHeader(true);
            lUpdateProducts.setType("CATALOG");
            lUpdateProducts.setTarget("Dimass");
            lUpdateProducts.setTempTable("roe_catalog_dimass_catalog");
            // Both stored procedures work on the data loaded into roe_catalog_dimass_catalog.
            lUpdateProducts.setReadProductsStoredProcedure("roe_catalog.dimass_update_catalog()");
            lUpdateProducts.setValidateProductsStoredProcedure("roe_catalog.dimass_validate_catalog()");
            lUpdateProducts.init();
            lUpdateProducts.execute();
    }
    
}
