/*
 * Takes an Amacom product file through three tasks in a fixed order: JSON to XML, XML to CSV with
 * a bundled stylesheet, then a CATALOG import into Roe through UpdateProductCatalog. The iFilename
 * field carries the current file between the steps. After each conversion it is replaced by that
 * step's output, so each step reads exactly what the previous one wrote, and the import reads the
 * CSV.
 */
package nl.veltetra.roe.api.amacom.tasks;

import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.TransformJsonToXml;
import nl.veltetra.roe.tasks.TransformXmlToCsv;
import nl.veltetra.roe.tasks.UpdateProductCatalog;
import nl.knowledgeplaza.util.FileUtil;

import org.apache.commons.io.FileUtils;

/**
 * Full processing of Amacom product file.
 * 
 */
public class ProcessProducts extends AbstractTask {
	
	/** Product file **/
	private String iFilename = null;
	
	/**
	 * This must be set before execute. work both reads this value and overwrites it twice.
	 */
	public void setFilename(String pFilename) {
		this.iFilename = pFilename;
	}

	public String getFilename() {
		return this.iFilename;
	}

	@Override
	public String getTaskDescription() {
		return "Process Amacom product file";
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return ProcessProducts.class;
	}

	@Override
	protected void work() {
		
		// XML
		TransformJsonToXml lXmlTask = new TransformJsonToXml();
		// The output name is the input name with its extension stripped by FileUtil.stripExtention
		// and ".xml" appended.
		String lOutfile = FileUtil.stripExtention(getFilename()) + ".xml";
		lXmlTask.init();
		lXmlTask.setInFilename(getFilename());
		lXmlTask.setOutFilename(lOutfile);
		lXmlTask.execute();
		// From here on getFilename returns the XML path, and the CSV step takes that path as its
		// input.
		setFilename(lOutfile);
		
		// CSV
		String lXsltFilename = FileUtils.toFile(this.getClass().getClassLoader().getResource("amacom/CatalogToCSV.xsl")).getPath();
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
		lUpdateProducts.setFilename(getFilename());
		lUpdateProducts.setImportFormat("csv");
		// The CSV written by the stylesheet is read as semicolon-separated, and its first row is
		// skipped as a header.
		lUpdateProducts.setDelimiter(";");
		lUpdateProducts.setSkipHeader(true);
		lUpdateProducts.setType("CATALOG");
		lUpdateProducts.setTarget("Amacom");
		lUpdateProducts.setTempTable("roe_catalog_amacom_catalog");
		lUpdateProducts.setReadProductsStoredProcedure("roe_catalog.amacom_update_catalog()");
		lUpdateProducts.setValidateProductsStoredProcedure("roe_catalog.amacom_validate_catalog()");
		lUpdateProducts.init();
		lUpdateProducts.execute();
	}

}
