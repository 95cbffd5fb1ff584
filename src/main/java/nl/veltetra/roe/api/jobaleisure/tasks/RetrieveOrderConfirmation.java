/*
 * Configures the generic UpdateOrder flow for JobaLeisure order confirmation XML. The order is
 * looked up by /OrderConfirmation/Reference, and header mappings supply order date, currency,
 * state and target. Each Line is matched to an order line by its BackendID element, with no line
 * reference path. Line mappings read dates, prices, tax, totals and quantities relative to each
 * Line node.
 */
package nl.veltetra.roe.api.jobaleisure.tasks;

import java.util.ArrayList;
import java.util.List;

import nl.veltetra.roe.api.mapping.XPathXamMapping;
import nl.veltetra.roe.api.mapping.XamMapping;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.UpdateOrder;

public class RetrieveOrderConfirmation extends UpdateOrder
{
	@Override
	protected String getType()
	{
		return "OrderConfirmation";
	}

	@Override
	protected String getTarget()
	{
		return "JobaLeisure";
	}

	@Override
	protected String getOrderReferenceXPath()
	{
		return "/OrderConfirmation/Reference";
	}

	@Override
	protected List<XamMapping> getOrderMappings()
	{
		var lMappings = new ArrayList<XamMapping>();
		lMappings.add(new XPathXamMapping("OrderDate", "OrderConfirmation/OrderDate"));
		lMappings.add(new XPathXamMapping("CurrencyCode", "OrderConfirmation/CurrencyCode"));
		lMappings.add(new XPathXamMapping("OrderState", "OrderConfirmation/OrderStatus"));
		lMappings.add(new XPathXamMapping("Target", "OrderConfirmation/Sender"));
		return lMappings;
	}

	@Override
	protected String getOrderLinesXPath()
	{
		return "OrderConfirmation/Line";
	}

	@Override
	protected String getOrderLineReferenceXPath()
	{
		return null;
	}

	@Override
	protected String getOrderLineBackendIdXPath()
	{
		return "BackendID";
	}

	@Override
	protected List<XamMapping> getOrderLineMappings()
	{
		var lMappings = new ArrayList<XamMapping>();
		lMappings.add(new XPathXamMapping("DeliveryDate", "DeliveryDate"));
		lMappings.add(new XPathXamMapping("UnitPrice", "UnitPrice"));
		// Computes the tax-inclusive price in XPath. A comma decimal separator in UnitPrice
		// becomes a dot before number(), and the result is multiplied by (TaxPercentage + 100) div
		// 100. For UnitPrice 12,50 and TaxPercentage 21: 12.5 × 1.21 = 15.125. TaxPercentage gets
		// no comma translation, so a value such as 21,5 yields NaN.
		lMappings.add(new XPathXamMapping("UnitPriceInTax", "(number(translate(UnitPrice, ',', '.')) * ((number(TaxPercentage) + 100) div 100))"));
		// Stored as a multiplier rather than a percentage: TaxPercentage 21 becomes (21 + 100) div
		// 100 = 1.21.
		lMappings.add(new XPathXamMapping("TaxPercentage", "(number(TaxPercentage) + 100) div 100"));
		lMappings.add(new XPathXamMapping("TotalAmount", "TotalAmount"));
		lMappings.add(new XPathXamMapping("QuantityOrdered", "OrderedQuantity"));
		lMappings.add(new XPathXamMapping("BackOrderQuantity", "BackOrderQuantity", "0"));
		lMappings.add(new XPathXamMapping("CancelledQuantity", "CancelledQuantity", "0"));
		lMappings.add(new XPathXamMapping("DeliveredQuantity", "DeliveredQuantity", "0"));
		return lMappings;
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass()
	{
		return RetrieveOrderConfirmation.class;
	}
}
