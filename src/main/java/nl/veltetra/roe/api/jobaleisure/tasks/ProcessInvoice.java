/*
 * Configures the generic CreateInvoice flow for JobaLeisure invoice XML by supplying the XPath
 * mappings it reads. Header and totals fields come from absolute paths under /Invoice. Charge,
 * Discount and Line nodes are selected by their own XPath getters, and their mappings use relative
 * paths such as Amount that resolve against each selected node. The same charge and discount
 * mapping lists serve both invoice level and line level.
 */
package nl.veltetra.roe.api.jobaleisure.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.veltetra.roe.api.mapping.XPathXamMapping;
import nl.veltetra.roe.api.mapping.XamMapping;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.CreateInvoice;

public class ProcessInvoice extends CreateInvoice
{
	/**
	 * Returned by both the invoice-level and line-level charge getters. Arrays.asList gives a
	 * fixed-size list, so adding to it throws UnsupportedOperationException, and every call hands
	 * out this same instance.
	 */
	private List<XamMapping> iChargeMappings = Arrays.asList(
			new XPathXamMapping("Charge.Amount", "Amount"),
			new XPathXamMapping("Charge.IsDutyFree", "IsDutyFree")
	);

	/**
	 * Same layout as the charge mappings, reading Amount and IsDutyFree relative to each Discount
	 * node at invoice or line level.
	 */
	private List<XamMapping> iDiscountMappings = Arrays.asList(
			new XPathXamMapping("Discount.Amount", "Amount"),
			new XPathXamMapping("Discount.IsDutyFree", "IsDutyFree")
	);

	@Override
	protected String getType()
	{
		return "Invoice";
	}

	@Override
	protected String getTarget()
	{
		return "JobaLeisure";
	}

	/**
	 * Built anew on each call, so a caller may change the returned list without affecting later
	 * calls. Keys use dotted names such as Totals.TaxAmount, while each path reads one element
	 * directly under /Invoice/Totals.
	 */
	@Override
	protected List<XamMapping> getInvoiceMappings()
	{
		var lMappings = new ArrayList<XamMapping>();
		lMappings.add(new XPathXamMapping("Sender", "/Invoice/Sender"));
		lMappings.add(new XPathXamMapping("InvoiceNumber", "/Invoice/InvoiceNumber"));
		lMappings.add(new XPathXamMapping("InvoiceDate", "/Invoice/InvoiceDate"));
		lMappings.add(new XPathXamMapping("Totals.TaxAmount", "/Invoice/Totals/TaxAmount"));
		lMappings.add(new XPathXamMapping("Totals.InvoiceAmount", "/Invoice/Totals/InvoiceAmount"));
		lMappings.add(new XPathXamMapping("Totals.DiscountAmount", "/Invoice/Totals/DiscountAmount"));
		lMappings.add(new XPathXamMapping("Totals.ChargeAmount", "/Invoice/Totals/ChargeAmount"));
		return lMappings;
	}

	@Override
	protected String getInvoiceChargeXPath()
	{
		return "/Invoice/Charge";
	}

	@Override
	protected List<XamMapping> getInvoiceChargeMappings()
	{
		return iChargeMappings;
	}

	@Override
	protected String getInvoiceDiscountXPath()
	{
		return "/Invoice/Discount";
	}

	@Override
	protected List<XamMapping> getInvoiceDiscountMappings()
	{
		return iDiscountMappings;
	}

	@Override
	protected String getInvoiceLineXPath()
	{
		return "/Invoice/Line";
	}

	@Override
	protected List<XamMapping> getInvoiceLineMappings()
	{
		var lMappings = new ArrayList<XamMapping>();
		lMappings.add(new XPathXamMapping("BackendID", "BackendID"));
		lMappings.add(new XPathXamMapping("Reference", "Reference"));
		lMappings.add(new XPathXamMapping("DeliveredQuantity", "DeliveredQuantity"));
		lMappings.add(new XPathXamMapping("InvoicedQuantity", "InvoicedQuantity"));
		lMappings.add(new XPathXamMapping("TaxRate", "TaxRate"));
		lMappings.add(new XPathXamMapping("UnitPrice", "UnitPrice"));
		lMappings.add(new XPathXamMapping("UnitPriceInTax", "UnitPriceInTax"));
		return lMappings;
	}

	@Override
	protected String getInvoiceLineChargeXPath()
	{
		// Relative path: with a line node as context it selects that line's own Charge children,
		// unlike the absolute /Invoice/Charge used for invoice-level charges.
		return "Charge";
	}

	@Override
	protected List<XamMapping> getInvoiceLineChargeMappings()
	{
		return iChargeMappings;
	}

	@Override
	protected String getInvoiceLineDiscountXPath()
	{
		return "Discount";
	}

	@Override
	protected List<XamMapping> getInvoiceLineDiscountMappings()
	{
		return iDiscountMappings;
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass()
	{
		return ProcessInvoice.class;
	}
}
