/*
 * Refreshes Amacom stock levels. It reads the product ids of Amacom's catalog from XAM, asks
 * Amacom's /stock endpoint about them in batches of 500, merges the answers into one JSON file,
 * lets ProcessStock read that file, and then runs SendStockUpdate to push the updates to EVA. work
 * runs these steps in this order, and the filename field passes the file path from the download
 * step to the processing step. Errors from XAM, HTTP, JSON parsing or EVA stop the run with a
 * RuntimeException.
 */
package nl.veltetra.roe.api.amacom.pipelines;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XamWrapper;
import nl.veltetra.roe.api.amacom.AmacomUtil;
import nl.veltetra.roe.api.amacom.tasks.ProcessStock;
import nl.veltetra.roe.eva.tasks.SendStockUpdate;
import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.knowledgeplaza.util.JdbcUtil;

import org.apache.http.Header;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;

public class CatalogStock extends AbstractPipeline {

	/**
	 * Absolute path of the merged stock file, set by work before ProcessStock reads it.
	 */
	private String iFilename = null;
	
	
	@Override
	public String getFilename() {
		return iFilename;
	}

	
	@Override
	public void setFilename(String pFilename) {
		iFilename = pFilename;
	}

	
	@Override
	public String getTaskDescription() {
		return "Handle catalog stock";
	}

	
	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return CatalogStock.class;
	}

	
	@Override
	protected void work() {
		// The ids come from the catalog stored in XAM, not from Amacom itself.
		List<String> lProductIds = this.retrieveProductIds();
		
		File lFile = this.retrieveStockInBulk(lProductIds);
		// The file is relative to the working directory, so its absolute path is passed on.
		this.setFilename(lFile.getAbsolutePath());

		ProcessStock lProd = new ProcessStock();
		lProd.init();
		lProd.setFilename(this.getFilename());
		lProd.execute();

		// Send stock updates to EVA
		try {
			SendStockUpdate lSendProd = new SendStockUpdate();
			lSendProd.init();
			lSendProd.setLeverancierName("Amacom");
			lSendProd.execute();
		} catch (ApiException e) {
			String lMsg = "Error sending stock update to EVA";
			LOGGER.error(lMsg);
			throw new RuntimeException(lMsg);
		}
	}


	/**
	 * Looks up the supplier row named "Amacom", uses its instance_id to load that catalog, and
	 * collects each row's backend_id in row order. Duplicates are kept, and an empty catalog gives
	 * an empty list.
	 */
	private List<String> retrieveProductIds() {
		List<String> lProductIds = new ArrayList<String>();
		
		// Open contact with XAM to find product ids
		XamWrapper lXAM = new XamWrapper();
		JdbcUtil.JdbcList lCatalog = null;
		
		try {
			JdbcUtil.JdbcMap lLeverancier = lXAM.getLeverancierByName("Amacom");
			
			lCatalog = lXAM.getCatalog(lLeverancier.getInt("instance_id"));
		} catch (ApiException e) {
			// A failure in either XAM lookup stops the pipeline before any Amacom request is made.
			throw new RuntimeException("Error reading the Amacom catalog", e);
		}
		
		for (int i=0; i<lCatalog.size(); i++) {
			JdbcUtil.JdbcMap lCatalogItem = lCatalog.get(i);
				
			// backend_id is kept as a string here but is later parsed with Integer.valueOf, so it
			// must be numeric.
			String lProductId = lCatalogItem.getString("backend_id");
			
			lProductIds.add(lProductId);
		}
		
		return lProductIds;
	}

	
	/**
	 * Splits the ids into batches of 500, POSTs each batch to /stock, and appends every response
	 * array to one stock list, which is written to a single file.
	 */
	private File retrieveStockInBulk(List<String> pProductIds) {
		int lBatchSize = 500;
		
		List<List<String>> lProductIdBatches = new ArrayList<List<String>>();
		
		for (int lIndex=0; lIndex < pProductIds.size(); lIndex += lBatchSize) {
			// Example: with 1,234 ids, lIndex takes the values 0, 500 and 1000 and lIncrement the
			// values 500, 500 and 234, which gives three batches; with no ids there are no
			// batches, no requests, and the file holds an empty stock array.
			int lIncrement = Math.min(pProductIds.size() - lIndex, lBatchSize); 
			
			// subList returns views of the input list, so the input must not be structurally
			// changed while the batches are in use.
			List<String> lBatch = pProductIds.subList(lIndex, lIndex + lIncrement);
			
			lProductIdBatches.add(lBatch);
		}
		
		ObjectMapper lJsonMapper = new ObjectMapper();
		
		ObjectNode lRootNode = lJsonMapper.createObjectNode();
		ObjectNode lCatalogNode = lRootNode.putObject("root");
		ArrayNode lStockNode = lCatalogNode.putArray("stock");
		
		for (List<String> lProductIdBatch : lProductIdBatches) {
			ArrayNode lProductsNode = lJsonMapper.createArrayNode();
			
			for (String lProductId : lProductIdBatch) {
				ObjectNode lProductNode = lProductsNode.addObject();
				// The body becomes [{"product_id":123},...]; a non-numeric id throws
				// NumberFormatException and aborts the run.
				lProductNode.put("product_id", Integer.valueOf(lProductId));
			}

			// The date is recomputed for each batch, so every request carries its own send time.
			String lNow = AmacomUtil.formatDate(new Date());
			String lContentType = ContentType.APPLICATION_JSON.getMimeType();
			
			Header lKeyHeader = new BasicHeader("X-Api-Key","API_KEY_PLACEHOLDER");
			Header lDateHeader = new BasicHeader("X-Quecom-Date",lNow);
			Header lContentTypeHeader = new BasicHeader("Content-Type",lContentType);
			
			byte[] lBody = null;
			
			try {
				lBody = lJsonMapper.writeValueAsBytes(lProductsNode);
			} catch (JsonProcessingException e1) {
				e1.printStackTrace();
			}
			
			InputStream lStockResponse = null;
			
			try {
				lStockResponse = Request.Post(AmacomUtil.getApiUrl() + "/stock")
						.addHeader(lKeyHeader)
						.addHeader(lDateHeader)
						.addHeader(lContentTypeHeader)
						.bodyByteArray(lBody)
						.execute().returnContent().asStream();
			} catch (IOException e) {
				throw new RuntimeException("Error retrieving stock from Amacom", e);
			}
			
			ArrayNode lStockResponseNode = null;
			
			try {
				// The response must be a JSON array; any other shape fails here and is rethrown.
				lStockResponseNode = lJsonMapper.readValue(lStockResponse, ArrayNode.class);
			} catch (IOException e) {
				throw new RuntimeException("Error reading stock from Amacom", e);
			}
			
			// Entries are appended in batch order, so the file keeps the order of the id list.
			lStockNode.addAll(lStockResponseNode);
		}
		
		// Fixed name in the working directory, so each run overwrites the previous file.
		File lStockUpdateFile = new File("amacom-stock-update.json");
		
		try {
			lJsonMapper.writeValue(lStockUpdateFile, lRootNode);
		} catch (IOException e) {
			throw new RuntimeException("Error writing " + lStockUpdateFile, e);
		}
		
		return lStockUpdateFile;
	}
}
