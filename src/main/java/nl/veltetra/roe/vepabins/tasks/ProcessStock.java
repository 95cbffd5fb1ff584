/*
 * Loads a stock CSV through the same UpdateProductCatalog task and the same temp table as
 * ProcessProducts. It uses the STOCK type and a stock stored procedure, and it sets no validation
 * procedure. The filename must be set before execute(), since work() hands it to the inner task.
 */
package nl.veltetra.roe.vepabins.tasks;

import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.UpdateProductCatalog;

public class ProcessStock extends AbstractTask
{
  private String iFilename = null;

  public void setFilename(String pFilename)
  {
    iFilename = pFilename;
  }

  public String getFilename()
  {
    return iFilename;
  }

  @Override
  public String getTaskDescription()
  {
    return "";
  }

  @Override
  protected Class <? extends AbstractTask> getImplementingClass()
  {
    return ProcessStock.class;
  }

  @Override
  protected void work()
  {
    // Process CSV file with stock levels. Loading is done in a temp table, no validation procedure is set.
    UpdateProductCatalog lUpdateProducts = new UpdateProductCatalog();
    lUpdateProducts.setFilename(iFilename);
    lUpdateProducts.setType("STOCK");
    lUpdateProducts.setTarget("VepaBins");
    lUpdateProducts.setTempTable("roe_catalog_vepabins");
    lUpdateProducts.setReadProductsStoredProcedure("roe_catalog.vepabins_update_stock()");
    lUpdateProducts.init();
    lUpdateProducts.execute();
  }
}
