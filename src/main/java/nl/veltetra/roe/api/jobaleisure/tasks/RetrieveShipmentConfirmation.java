/*
 * Configures the generic UpdateOrder flow for JobaLeisure shipment confirmation XML. The order is
 * looked up by /ShipmentConfirmation/Reference. Header mappings set the sender as target, fix the
 * state and copy tracking and carrier details. Each Line is matched by its BackendId element, and
 * line quantities are read relative to that Line.
 */
package nl.veltetra.roe.api.jobaleisure.tasks;

import java.util.ArrayList;
import java.util.List;

import nl.veltetra.roe.api.mapping.ConstantXamMapping;
import nl.veltetra.roe.api.mapping.XPathXamMapping;
import nl.veltetra.roe.api.mapping.XamMapping;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.UpdateOrder;

public class RetrieveShipmentConfirmation extends UpdateOrder
{
	@Override
	protected String getType()
	{
		return "ShipmentConfirmation";
	}

	@Override
	protected String getTarget()
	{
		return "JobaLeisure";
	}

	@Override
	protected String getOrderReferenceXPath()
	{
		return "/ShipmentConfirmation/Reference";
	}

	@Override
	protected List<XamMapping> getOrderMappings()
	{
		var lMappings = new ArrayList<XamMapping>();
		lMappings.add(new XPathXamMapping("Target", "/ShipmentConfirmation/Sender"));
		// The state is not read from the document: every shipment confirmation sets it to the
		// constant shipped, whereas the order confirmation reads OrderStatus.
		lMappings.add(new ConstantXamMapping("OrderState", "shipped"));
		lMappings.add(new XPathXamMapping("OrderDate", "/ShipmentConfirmation/OrderDate"));
		lMappings.add(new XPathXamMapping("CurrencyCode", "/ShipmentConfirmation/CurrencyCode"));
		lMappings.add(new XPathXamMapping("Tracking.ID", "/ShipmentConfirmation/Tracking/ID"));
		lMappings.add(new XPathXamMapping("Tracking.Link", "/ShipmentConfirmation/Tracking/Link"));
		lMappings.add(new XPathXamMapping("Carrier.ID", "/ShipmentConfirmation/Carrier/ID"));
		lMappings.add(new XPathXamMapping("Carrier.Name", "/ShipmentConfirmation/Carrier/Name"));
		return lMappings;
	}

	@Override
	protected String getOrderLinesXPath()
	{
		return "/ShipmentConfirmation/Line";
	}

	@Override
	protected String getOrderLineReferenceXPath()
	{
		return null;
	}

	@Override
	protected String getOrderLineBackendIdXPath()
	{
		// Spelled BackendId here but BackendID in the order confirmation; XPath element names are
		// case-sensitive, so each file must keep its own spelling.
		return "BackendId";
	}

	@Override
	protected List<XamMapping> getOrderLineMappings()
	{
		var lMappings = new ArrayList<XamMapping>();
		lMappings.add(new XPathXamMapping("QuantityOrdered", "OrderedQuantity"));
		lMappings.add(new XPathXamMapping("DeliveredQuantity", "DeliveredQuantity"));
		return lMappings;
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass()
	{
		return RetrieveShipmentConfirmation.class;
	}
}
