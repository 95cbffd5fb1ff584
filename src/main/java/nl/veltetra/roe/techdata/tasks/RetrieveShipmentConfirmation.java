/*
 * Adapts the inherited order update to shipment confirmation documents for the target given by
 * getTarget. The order is found by the customer PO reference in a DesAdv document and marked
 * shipped, with tracking data taken from the first line. Each Line element is matched by its buyer
 * item id and mapped to its reference, barcode, supplier id and delivered quantity.
 */
package nl.veltetra.roe.techdata.tasks;

import java.util.ArrayList;
import java.util.List;

import nl.veltetra.roe.api.mapping.ConstantXamMapping;
import nl.veltetra.roe.api.mapping.XPathXamMapping;
import nl.veltetra.roe.api.mapping.XamMapping;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.UpdateOrder;

public class RetrieveShipmentConfirmation extends UpdateOrder {

	@Override
	protected String getType() {
		return "ShipmentConfirmation";
	}

	@Override
	protected String getTarget() {
		return "Techdata";
	}

	@Override
	protected String getOrderReferenceXPath() {
		return "/DesAdv/Head/Reference/CustPO";
	}

	@Override
	protected List<XamMapping> getOrderMappings() {

		List<XamMapping> lMappings = new ArrayList<XamMapping>();

		// A constant mapping, so OrderState becomes shipped whatever the document contains.
		lMappings.add(new ConstantXamMapping("OrderState", "shipped"));
		// Line[1] selects only the first Line, so tracking data on any later line is not mapped.
		lMappings.add(new XPathXamMapping("Tracking.ID", "/DesAdv/Body/Line[1]/ItemReference/TrackingID"));
		lMappings.add(new XPathXamMapping("Tracking.Link", "/DesAdv/Body/Line[1]/ItemReference/TrackingURL"));
		return lMappings;

	}

	@Override
	protected String getOrderLinesXPath() {
		return "/DesAdv/Body/Line";
	}

	@Override
	protected String getOrderLineReferenceXPath() {
		// Relative path with no leading slash, so it selects something only when a Line element is
		// the context node.
		return "ItemID[@Type='Buyer']";
	}

	@Override
	protected String getOrderLineBackendIdXPath() {
		// No separate backend-id path is given, although the line mappings below do map BackendID
		// from the supplier-typed ItemID.
		return null;
	}

	@Override
	protected List<XamMapping> getOrderLineMappings() {

		List<XamMapping> lMappings = new ArrayList<XamMapping>();
		lMappings.add(new XPathXamMapping("Reference", "ItemID[@Type='Buyer']"));
		lMappings.add(new XPathXamMapping("Barcode", "ItemID[@Type='EAN']"));
		lMappings.add(new XPathXamMapping("BackendID", "ItemID[@Type='Techdata']"));
		// Only the ItemQty whose Type attribute is delivered is read; other quantity types on the
		// line are ignored.
		lMappings.add(new XPathXamMapping("DeliveredQuantity", "ItemQty[@Type='delivered']"));
		return lMappings;

	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return RetrieveShipmentConfirmation.class;
	}

}
