/*
 * Runs two steps on one input file: the datafeed transform writes the file's name plus ".csv",
 * then process loads that CSV with the product task. Subclasses override process to load the same
 * CSV another way while keeping the transform.
 */
package nl.veltetra.roe.tasks.Thimbletoys;

import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.thimbletoys.tasks.TransformDatafeed;
import nl.veltetra.roe.thimbletoys.tasks.processProducts;

/**
 * Turns the Thimbletoys datafeed into a CSV beside it and loads that into the catalog.
 */
public class RetrieveCatalog extends AbstractTask {

	private String iFilename = null;

	public void setFilename(String pFilename) {
		iFilename = pFilename;
	}

	@Override
	public String getTaskDescription() {
		return "Retrieve Thimbletoys catalog";
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return getClass();
	}

	@Override
	protected void work() {
		TransformDatafeed lFeed = new TransformDatafeed();
		lFeed.init();
		lFeed.setFilename(iFilename);
		lFeed.setOutFilename(iFilename + ".csv");
		lFeed.execute();

		// The path passed here has to match the output name set on the transform above, since both
		// append ".csv" to the same filename.
		process(iFilename + ".csv");
	}

	protected void process(String pCsvFilename) {
		processProducts lProd = new processProducts();
		lProd.init();
		lProd.setFilename(pCsvFilename);
		lProd.execute();
	}
}
