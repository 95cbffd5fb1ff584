/*
 * Supplies the Techdata invoice layout to the invoice-creation base task as XPath and constant
 * mappings. There are four sets: header fields rooted at Invoic, header charges, lines under
 * Body/Line, and charges per line. Charge and line mappings are evaluated relative to the nodes
 * their XPath methods select. Discounts at both levels get a null XPath and an empty mapping list.
 */
package nl.veltetra.roe.techdata.tasks;

import java.util.ArrayList;
import java.util.List;

import nl.veltetra.roe.api.mapping.ConstantXamMapping;
import nl.veltetra.roe.api.mapping.XPathXamMapping;
import nl.veltetra.roe.api.mapping.XamMapping;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.CreateInvoice;

public class ProcessInvoice extends CreateInvoice {

    @Override
    protected String getType() {
        return "Invoice";
    }

    @Override
    protected String getTarget() {
        return "Techdata";
    }

    @Override
    protected List<XamMapping> getInvoiceMappings() {
        List<XamMapping> lMappings = new ArrayList<>();

        // Sender is not read from the document; it is the fixed target name.
        lMappings.add(new ConstantXamMapping("Sender", getTarget()));
        lMappings.add(new XPathXamMapping("InvoiceNumber", "Invoic/Head/InvoiceNumber"));
        // Reformats a compact yyyyMMdd value into a UTC timestamp string. For example, 12345678
        // becomes "1234-56-78T00:00:00.000Z", and the time part is always midnight.
        lMappings.add(new XPathXamMapping("InvoiceDate", "concat(substring(Invoic/Head/InvoiceDate,1,4),'-',substring(Invoic/Head/InvoiceDate,5,2),'-',substring(Invoic/Head/InvoiceDate,7,2),'T00:00:00.000Z')"));
        lMappings.add(new XPathXamMapping("Currency", "Invoic/@Currency"));
        lMappings.add(new XPathXamMapping("Reference", "Invoic/Head/Reference/CustPO"));
        lMappings.add(new XPathXamMapping("Totals.TaxAmount", "Invoic/Summary/InvoiceAmounts/Taxes/TaxAmount"));
        // Only the Amount marked EndTotal is taken, not every invoice amount.
        lMappings.add(new XPathXamMapping("Totals.InvoiceAmount", "Invoic/Summary/InvoiceAmounts/Amount[@Type='EndTotal']"));
        lMappings.add(new XPathXamMapping("Totals.DiscountAmount", "Invoic/Summary/CashDiscount/Amount"));
        // sum() adds every header charge. With no Charges elements it yields 0 rather than an
        // empty value.
        lMappings.add(new XPathXamMapping("Totals.ChargeAmount", "sum(Invoic/Summary/Charges/Amount)"));

        return lMappings;
    }

    @Override
    protected String getInvoiceChargeXPath() {
        // Each matched Charges element becomes one invoice charge, and its Amount is read relative
        // to that element.
        return "Invoic/Summary/Charges";
    }

    @Override
    protected List<XamMapping> getInvoiceChargeMappings() {
        List<XamMapping> lMappings = new ArrayList<>();

        lMappings.add(new XPathXamMapping("Amount", "Amount"));
        // Every charge, both header and line, is flagged as not duty-free.
        lMappings.add(new ConstantXamMapping("IsDutyFree", "false"));

        return lMappings;
    }

    @Override
    protected String getInvoiceDiscountXPath() {
        return null;
    }

    @Override
    protected List<XamMapping> getInvoiceDiscountMappings() {
        return new ArrayList<>();
    }

    @Override
    protected String getInvoiceLineXPath() {
        return "Invoic/Body/Line";
    }

    @Override
    protected List<XamMapping> getInvoiceLineMappings() {
        List<XamMapping> lMappings = new ArrayList<>();

        lMappings.add(new XPathXamMapping("BackendID", "ItemID[@Type='Techdata']"));
        lMappings.add(new XPathXamMapping("Reference", "ItemID[@Type='Buyer']"));
        // Delivered and invoiced quantities both come from the same ItemQty.
        lMappings.add(new XPathXamMapping("DeliveredQuantity", "ItemQty"));
        lMappings.add(new XPathXamMapping("InvoicedQuantity", "ItemQty"));
        // Turns the percentage attribute into a multiplier. For example, a TaxRate of 21 gives (21
        // + 100) div 100 = 1.21.
        lMappings.add(new XPathXamMapping("TaxRate", "(ItemTaxableAmount/@TaxRate + 100) div 100"));
        lMappings.add(new XPathXamMapping("UnitPrice", "ItemPrice"));
        // Multiplication and div associate left to right, so a price of 10 at rate 21 gives (10 *
        // 121) div 100 = 12.1.
        lMappings.add(new XPathXamMapping("UnitPriceInTax", "ItemPrice * (ItemTaxableAmount/@TaxRate + 100) div 100"));

        return lMappings;
    }

    @Override
    protected String getInvoiceLineChargeXPath() {
        // This path is relative to each Line selected by getInvoiceLineXPath.
        return "ItemCharges";
    }

    @Override
    protected List<XamMapping> getInvoiceLineChargeMappings() {
        List<XamMapping> lMappings = new ArrayList<>();

        lMappings.add(new XPathXamMapping("Amount", "ChargeAmount"));
        lMappings.add(new ConstantXamMapping("IsDutyFree", "false"));

        return lMappings;
    }

    @Override
    protected String getInvoiceLineDiscountXPath() {
        return null;
    }

    @Override
    protected List<XamMapping> getInvoiceLineDiscountMappings() {
        return new ArrayList<>();
    }

    @Override
    protected Class<? extends AbstractTask> getImplementingClass() {
        return ProcessInvoice.class;
    }
}
