/*
 * Supplies the Dimass-specific paths and field mappings that CreateInvoice uses to read an
 * incoming Invoice XML document. Header fields use absolute paths from /Invoice. Charges,
 * discounts and lines are each located by a path and then read through mappings whose paths have
 * no leading slash, so they resolve against the matched element. The same charge and discount
 * mapping lists serve both the invoice level and the line level, where the line-level paths Charge
 * and Discount are themselves relative to a Line element.
 */
package nl.veltetra.roe.api.dimass.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.veltetra.roe.api.mapping.XPathXamMapping;
import nl.veltetra.roe.api.mapping.XamMapping;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.CreateInvoice;

/**
 * Task for creating invoices.
 */
public class ProcessInvoice extends CreateInvoice {
    
    /**
     * Built once per task instance with Arrays.asList, which gives a fixed-size list, and returned
     * by both charge getters. Callers get this same instance on every call, and adding or removing
     * entries throws UnsupportedOperationException.
     */
    private List<XamMapping> iChargeMappings = Arrays.asList(
        new XPathXamMapping("Charge.Amount", "Amount"),
        new XPathXamMapping("Charge.IsDutyFree", "IsDutyFree")
    );

    /**
     * Shared the same way as iChargeMappings, so a Discount under Invoice and one under a Line are
     * read with identical field names.
     */
    private List<XamMapping> iDiscountMappings = Arrays.asList(
        new XPathXamMapping("Discount.Amount", "Amount"),
        new XPathXamMapping("Discount.IsDutyFree", "IsDutyFree")
    );
    
    /**
     * Return the type of this invoice process.
     *
     * @return 'Invoice'
     */
    @Override
    protected String getType() {
        return "Invoice";
    }

    /**
     * Returns the target of the updates.
     *
     * @return 'Dimass'
     */
    @Override
    protected String getTarget() {
        return "Dimass";
    }

    @Override
    protected List<XamMapping> getInvoiceMappings() {
        // Unlike the charge and discount lists, a new list is built on every call. Dotted names
        // such as Totals.TaxAmount pair with the nested path /Invoice/Totals/TaxAmount.
        List<XamMapping> lMappings = new ArrayList<>();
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
    protected String getInvoiceChargeXPath() {
        return "/Invoice/Charge";
    }
    
    @Override
    protected List<XamMapping> getInvoiceChargeMappings() {
        return iChargeMappings;
    }

    @Override
    protected String getInvoiceDiscountXPath() {
        return "/Invoice/Discount";
    }

    @Override
    protected List<XamMapping> getInvoiceDiscountMappings() {
        return iDiscountMappings;
    }

    @Override
    protected String getInvoiceLineXPath() {
        // Matches each Line child of the Invoice root; the line mappings below are written
        // relative to such an element.
        return "/Invoice/Line";
    }
    
    @Override
    protected List<XamMapping> getInvoiceLineMappings() {
        List<XamMapping> lMappings = new ArrayList<>();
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
    protected String getInvoiceLineChargeXPath() {
        // Has no leading slash, unlike getInvoiceChargeXPath, so evaluated against a Line element
        // it selects that line's own Charge children and not /Invoice/Charge.
        return "Charge";
    }

    @Override
    protected List<XamMapping> getInvoiceLineChargeMappings() {
        return iChargeMappings;
    }
    
    @Override
    protected String getInvoiceLineDiscountXPath() {
        // Relative in the same way as the line charge path, picking a line's own Discount
        // children.
        return "Discount";
    }

    @Override
    protected List<XamMapping> getInvoiceLineDiscountMappings() {
        return iDiscountMappings;
    }
    
    
    @Override
    protected Class<? extends AbstractTask> getImplementingClass() {
        // Returns this concrete class rather than the parent CreateInvoice.
        return ProcessInvoice.class;
    }
    
}
