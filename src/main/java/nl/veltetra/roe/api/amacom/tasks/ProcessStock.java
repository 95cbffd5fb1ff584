/*
 * Takes an Amacom stock file through JSON to XML, then XML to CSV with the bundled StockToCSV
 * stylesheet, then a STOCK import into Roe. iFilename is repointed to each step's output, so the
 * import reads the CSV. Unlike the product pipeline, no validation procedure is configured for the
 * import.
 */
package nl.veltetra.roe.api.amacom.tasks;

import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.TransformJsonToXml;
import nl.veltetra.roe.tasks.TransformXmlToCsv;
import nl.veltetra.roe.tasks.UpdateProductCatalog;
import nl.knowledgeplaza.util.FileUtil;

import org.apache.commons.io.FileUtils;

/**
 * Full processing of Amacom stock update file.
 * 
 */
public class ProcessStock extends AbstractTask {
	
	/** Stock file **/
	private String iFilename = null;
	
	/**
	 * Set this before execute, because work replaces the value with the XML and then the CSV path.
	 */
	public void setFilename(String pFilename) {
		this.iFilename = pFilename;
	}

	public String getFilename() {
		return this.iFilename;
	}

	@Override
	public String getTaskDescription() {
		return "Process Amacom stock file";
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return ProcessStock.class;
	}

	@Override
	protected void work() {
		
		// Initial conversion
		TransformJsonToXml lXmlTask = new TransformJsonToXml();
		String lOutfile = FileUtil.stripExtention(getFilename()) + ".xml";
		lXmlTask.init();
		lXmlTask.setInFilename(getFilename());
		lXmlTask.setOutFilename(lOutfile);
		lXmlTask.execute();
		setFilename(lOutfile);
		
		// CSV
		String lXsltFilename = FileUtils.toFile(this.getClass().getClassLoader().getResource("amacom/StockToCSV.xsl")).getPath();
		TransformXmlToCsv lCsvTask = new TransformXmlToCsv();
		lOutfile = FileUtil.stripExtention(getFilename()) + ".csv";
		lCsvTask.init();
		lCsvTask.setInFilename(getFilename());
		lCsvTask.setOutFilename(lOutfile);
		lCsvTask.setXsltFilename(lXsltFilename);
		lCsvTask.execute();
		setFilename(lOutfile);
		
		// Update Roe
		UpdateProductCatalog lUpdateProducts = new UpdateProductCatalog();
		// By this point iFilename holds the CSV path set just above.
		lUpdateProducts.setFilename(iFilename);
		lUpdateProducts.setImportFormat("csv");
		lUpdateProducts.setDelimiter(";");
		// The stock CSV is semicolon-separated, and its header row is skipped.
		lUpdateProducts.setSkipHeader(true);
		lUpdateProducts.setType("STOCK");
		lUpdateProducts.setTarget("Amacom");
		lUpdateProducts.setTempTable("roe_catalog_amacom_stock");
		lUpdateProducts.setReadProductsStoredProcedure("roe_catalog.amacom_update_stock()");
		lUpdateProducts.init();
		lUpdateProducts.execute();
	}

}
