/*
 * Runs the catalog controller in stock-only mode by keeping the full flag at zero.
 */
package nl.veltetra.roe.tasks.Thimbletoys;

public class ThimbleToysStockController extends ThibletoysCatalogController {

	public ThimbleToysStockController() {
		this.iFull = 0;
	}
	

}
