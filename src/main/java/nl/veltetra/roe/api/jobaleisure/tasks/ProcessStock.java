/*
 * Imports a JobaLeisure stock file much like the catalog import, but with type STOCK, its own temp
 * table and update procedure, and no validate procedure set. All settings are applied before the
 * import's init call. The filename is read only when work runs, so it must be set before execute.
 */
package nl.veltetra.roe.api.jobaleisure.tasks;

import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.UpdateProductCatalog;

public class ProcessStock extends AbstractTask
{
	private String iFilename = null;
	
	public void setFilename(String pFilename)
	{
		this.iFilename = pFilename;
	}
	
	public String getFilename()
	{
		return this.iFilename;
	}
	
	@Override
	public String getTaskDescription()
	{
		return "";
	}
	
	@Override
	protected Class<? extends AbstractTask> getImplementingClass() 
	{
		return ProcessStock.class;
	}
	
	@Override
	protected void work() 
	{
		// Configure and run the stock import
		UpdateProductCatalog lUpdateProducts = new UpdateProductCatalog();
		lUpdateProducts.setFilename(this.iFilename);
		lUpdateProducts.setImportFormat("csv");  
		lUpdateProducts.setDelimiter(";");
		lUpdateProducts.setSkipHeader(true);
		lUpdateProducts.setType("STOCK");
		lUpdateProducts.setTarget("JobaLeisure");
		lUpdateProducts.setTempTable("roe_catalog_joba_leisure_stock");
		lUpdateProducts.setReadProductsStoredProcedure("roe_catalog.joba_leisure_update_stock()");
		lUpdateProducts.init();
		lUpdateProducts.execute();
	}
}
