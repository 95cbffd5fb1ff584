/*
 * Loads a catalog CSV by configuring and running an UpdateProductCatalog task. The task is given
 * the CATALOG type, a temp table, one stored procedure that reads products and one that validates
 * them. The filename must be set before execute(), because work() copies it into the inner task.
 */
package nl.veltetra.roe.vepabins.tasks;

import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.UpdateProductCatalog;

public class ProcessProducts extends AbstractTask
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
    return ProcessProducts.class;
  }

  @Override
  protected void work()
  {
    // Process CSV file. Loading is done in a temp table, afterwards validation is performed.
    UpdateProductCatalog lUpdateProducts = new UpdateProductCatalog();
    lUpdateProducts.setFilename(iFilename);
    lUpdateProducts.setType("CATALOG");
    lUpdateProducts.setTarget("VepaBins");
    lUpdateProducts.setTempTable("roe_catalog_vepabins");
    lUpdateProducts.setReadProductsStoredProcedure("roe_catalog.vepabins_update_catalog()");
    lUpdateProducts.setValidateProductsStoredProcedure("roe_catalog.vepabins_validate_catalog()");
    lUpdateProducts.init();
    // The inner task runs synchronously inside work(), so a failure in it surfaces from this
    // task's execute().
    lUpdateProducts.execute();
  }
}
