/*
 * Downloads the whole Amacom product catalog one page at a time, merges every page's products into
 * one JSON file, has ProcessProducts read that file, and then runs SendProducts to push the
 * catalog to EVA for supplier "Amacom". work runs these three steps in order. The filename field
 * carries the downloaded file's path to the processing step, so it is set before ProcessProducts
 * starts. Each stage is bracketed by PROCESS_LOGGER start/complete calls, and failures are
 * rethrown as RuntimeException, which stops the run.
 */
package nl.veltetra.roe.api.amacom.pipelines;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Optional;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.amacom.AmacomUtil;
import nl.veltetra.roe.api.amacom.tasks.ProcessProducts;
import nl.veltetra.roe.eva.tasks.SendProducts;
import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;

import org.apache.http.Header;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;

/**
 * Handle Amacom catalog products
 *
 */
public class CatalogProducts extends AbstractPipeline {

	/**
	 * Absolute path of the merged catalog file; work sets it after the download and hands it to
	 * ProcessProducts.
	 */
	private String iFilename;
	
	
	@Override
	public String getFilename() {
		return this.iFilename;
	}

	
	@Override
	public void setFilename(String pFilename) {
		this.iFilename = pFilename;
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
		String lProcess = "";

		// Retrieve products from Amacom
		File lProductsFile = this.retrieveProducts();
		// The file is created relative to the working directory, so its absolute path is stored to
		// let the next task open the same file.
		this.setFilename(lProductsFile.getAbsolutePath());
		
		// Process products catalog from file
		lProcess = "Process catalog file " + this.getFilename();
		// start and complete get the same text, so the log can pair the two entries for this
		// stage.
		PROCESS_LOGGER.start(lProcess, 1);

		ProcessProducts lProd = new ProcessProducts();
		lProd.init();
		lProd.setFilename(this.getFilename());
		lProd.execute();
		
		PROCESS_LOGGER.complete(lProcess, 1);
		
		// Send product catalog to EVA
		try {
			// lProcess is reassigned so that the complete call after the try matches this start
			// call; if ApiException is thrown, complete is never reached.
			lProcess = "Send product catalog to EVA";
			PROCESS_LOGGER.start(lProcess, 1);
			
			SendProducts lSendProd = new SendProducts();
			lSendProd.init();
			lSendProd.setLeverancierName("Amacom");
			lSendProd.execute();
		} catch (ApiException e) {
			String lMsg = "Error sending catalog to EVA";
			LOGGER.error(lMsg);
			throw new RuntimeException(lMsg);
		}
		
		PROCESS_LOGGER.complete(lProcess, 1);
	}

	
	/**
	 * Retrieve the catalog from Amacom in json format and
	 * return the file to which the json catalog 
	 * has been copied
	 */
	private File retrieveProducts() {
		// One mapper parses every page and also writes the merged result.
		ObjectMapper lJsonMapper = new ObjectMapper();
		
		// Builds the output shape {"root":{"products":[...]}}, which is filled page by page.
		ObjectNode lRootNode = lJsonMapper.createObjectNode();
		ObjectNode lCatalogNode = lRootNode.putObject("root");
		ArrayNode lProductsNode = lCatalogNode.putArray("products");
		
		// The date is computed once, so every page request sends the same X-Quecom-Date value.
		String lNow = AmacomUtil.formatDate(new Date());
		String lContentType = ContentType.APPLICATION_JSON.getMimeType();
		
		Header lKeyHeader = new BasicHeader("X-Api-Key","API_KEY_PLACEHOLDER");
		Header lDateHeader = new BasicHeader("X-Quecom-Date",lNow);
		Header lContentTypeHeader = new BasicHeader("Content-Type",lContentType);
		
		// Only the first URL is built here; later URLs come from the responses.
		String lUri = AmacomUtil.getApiUrl() + "/product?per_page=500";
		
		// Follow the pagination links until there is no next page
		while (lUri != null) {
			try {
				InputStream lProductResponse = Request.Get(lUri)
						.addHeader(lKeyHeader)
						.addHeader(lDateHeader)
						.addHeader(lContentTypeHeader)
						.execute().returnContent().asStream();
				
				// Each page is parsed as a JSON object holding "pagination" and "products".
				ObjectNode lProductResponseJson = lJsonMapper.readValue(lProductResponse, ObjectNode.class);
				
				// The next page URL comes from pagination.next. A response without pagination or
				// next, or with a null next, yields null and ends the loop.
				lUri = Optional
						.ofNullable(lProductResponseJson)
						.map(r -> r.get("pagination"))
						.map(p -> p.get("next"))
						.filter(n -> !n.isNull())
						.map(n -> n.asText())
						.orElse(null);
				
				JsonNode lProductsJson = lProductResponseJson.get("products");
				
				// Only an array value is appended, so its products are added in page order after
				// those of earlier pages.
				if (lProductsJson.isArray())
					lProductsNode.addAll((ArrayNode)lProductsJson);
			} catch (IOException e) {
				// An IOException on any page aborts the whole download, so no partial file is
				// written.
				throw new RuntimeException("Error retrieving products from Amacom", e);
			}
		}
		
		// Fixed name in the working directory, so each run overwrites the previous file.
		File lProductsFile = new File("amacom-products.json");
		
		try {
			// Writing happens only after the last page has been fetched.
			lJsonMapper.writeValue(lProductsFile, lRootNode);
		} catch (IOException e) {
			throw new RuntimeException("Error writing " + lProductsFile, e);
		}
		
		return lProductsFile;
	}
}
