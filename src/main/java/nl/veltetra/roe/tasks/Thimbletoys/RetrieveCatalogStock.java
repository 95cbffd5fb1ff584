package nl.veltetra.roe.tasks.Thimbletoys;

import nl.veltetra.roe.thimbletoys.tasks.processStock;

/**
 * Turns the Thimbletoys datafeed into a CSV beside it and loads the stock from it.
 */
public class RetrieveCatalogStock extends RetrieveCatalog {

	@Override
	public String getTaskDescription() {
		return "Retrieve Thimbletoys catalog stock";
	}

	@Override
	protected void process(String pCsvFilename) {
		processStock lStock = new processStock();
		lStock.init();
		lStock.setFilename(pCsvFilename);
		lStock.execute();
	}
}
