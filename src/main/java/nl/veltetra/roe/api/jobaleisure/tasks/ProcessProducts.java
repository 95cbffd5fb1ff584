/*
 * Imports a JobaLeisure product catalog file by configuring and running one UpdateProductCatalog.
 * The file is semicolon-separated CSV with a header row, loaded into its own temp table and
 * handled by an update procedure and a validate procedure. work reads the filename only when it
 * runs, so setFilename must be called before execute.
 */
package nl.veltetra.roe.api.jobaleisure.tasks;

import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.UpdateProductCatalog;

public class ProcessProducts extends AbstractTask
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
		return ProcessProducts.class;
	}
	
	@Override
	protected void work() 
	{
		// Configure and run the catalog import
		UpdateProductCatalog lUpdateProducts = new UpdateProductCatalog();
		lUpdateProducts.setFilename(this.iFilename);
		lUpdateProducts.setImportFormat("csv");  
		lUpdateProducts.setDelimiter(";");
		lUpdateProducts.setSkipHeader(true);
		lUpdateProducts.setType("CATALOG");
		lUpdateProducts.setTarget("JobaLeisure");
		lUpdateProducts.setTempTable("roe_catalog_joba_leisure_catalog");
		lUpdateProducts.setReadProductsStoredProcedure("roe_catalog.joba_leisure_update_catalog()");
		lUpdateProducts.setValidateProductsStoredProcedure("roe_catalog.joba_leisure_validate_catalog()");
		lUpdateProducts.init();
		lUpdateProducts.execute();
	}
}
