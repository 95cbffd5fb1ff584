/*
 * Supplies the field mappings that the inherited invoice task applies to one received invoice
 * document. Header fields are read from absolute paths under /root/splitted/DOCUMENT, and line
 * fields are read from paths relative to each ORDERREGEL. Each line also yields one discount
 * entry. Invoice-level charges and discounts, and line charges, get a null XPath with an empty
 * mapping list. Everything else, including getInvoiceId(), comes from CreateInvoice.
 */
package nl.veltetra.roe.vepabins.tasks;

import java.util.ArrayList;
import java.util.List;

import nl.veltetra.roe.api.mapping.ConstantXamMapping;
import nl.veltetra.roe.api.mapping.XPathXamMapping;
import nl.veltetra.roe.api.mapping.XamMapping;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.CreateInvoice;

public class ProcessInvoice extends CreateInvoice
{

  @Override
  protected String getType()
  {
    return "Invoice";
  }

  @Override
  protected String getTarget()
  {
    return "VepaBins";
  }

  @Override
  protected List <XamMapping> getInvoiceMappings()
  {
    List <XamMapping> lMappings = new ArrayList <>();
    // Sender reuses getTarget(), so changing the target changes this value too.
    lMappings.add(new ConstantXamMapping("Sender", getTarget()));
    lMappings.add(new XPathXamMapping("Reference", "/root/splitted/DOCUMENT/DOCUMENTNUMMER"));
    // Reference and InvoiceNumber read the same element, so both carry the document number.
    lMappings.add(new XPathXamMapping("InvoiceNumber", "/root/splitted/DOCUMENT/DOCUMENTNUMMER"));
    lMappings.add(new XPathXamMapping("InvoiceDate", "/root/splitted/DOCUMENT/DOCUMENTDATUM"));
    lMappings.add(new XPathXamMapping("Currency", "/root/splitted/DOCUMENT/VALUTA_CODE"));
    lMappings.add(new XPathXamMapping("Totals.TaxAmount", "/root/splitted/DOCUMENT/FACTUURTOTAAL_BTWBEDRAG"));
    lMappings.add(new XPathXamMapping("Totals.InvoiceAmount", "/root/splitted/DOCUMENT/FACTUURTOTAAL_INCLUSIEF_BTW"));
    // Adds both discount columns over every line of every order. For example, lines with
    // KORTING_1_BEDRAG 2.50 and 1.00 and one KORTING_2_ALS_BEDRAG 0.50 give 4.00, and a document
    // without either column gives 0.
    lMappings.add(new XPathXamMapping("Totals.DiscountAmount", "sum(/root/splitted/DOCUMENT/ORDERS/ORDER/ORDERREGELS/ORDERREGEL/KORTING_1_BEDRAG) + sum(/root/splitted/DOCUMENT/ORDERS/ORDER/ORDERREGELS/ORDERREGEL/KORTING_2_ALS_BEDRAG)"));

    return lMappings;
  }

  @Override
  protected String getInvoiceChargeXPath()
  {
    return null;
  }

  @Override
  protected List <XamMapping> getInvoiceChargeMappings()
  {
    return new ArrayList <>();
  }

  @Override
  protected String getInvoiceDiscountXPath()
  {
    return null;
  }

  @Override
  protected List <XamMapping> getInvoiceDiscountMappings()
  {
    return new ArrayList <>();
  }

  @Override
  protected String getInvoiceLineXPath()
  {
    // The line, line discount and line charge mappings are evaluated relative to each node matched
    // here.
    return "/root/splitted/DOCUMENT/ORDERS/ORDER/ORDERREGELS/ORDERREGEL";
  }

  @Override
  protected List <XamMapping> getInvoiceLineMappings()
  {
    List <XamMapping> lMappings = new ArrayList <>();

    lMappings.add(new XPathXamMapping("BackendID", "ARTIKELNUMMER"));
    // Finds the field-name element whose text is Reference and takes the element right after it,
    // so the value is read from the sibling that follows the name.
    lMappings.add(new XPathXamMapping("Reference", "ORR_EDI_INFO/ORREI_VELD/ORREI_VELD_NAAM[text()=\"Reference\"]/following-sibling::*[1]"));
    lMappings.add(new XPathXamMapping("UnitPrice", "BRUTOPRIJS_PER_EENHEID"));
    lMappings.add(new XPathXamMapping("UnitPriceInTax", "NETTOPRIJS_PER_EENHEID"));
    lMappings.add(new XPathXamMapping("TaxRate", "BTWPERCENTAGE"));
    lMappings.add(new XPathXamMapping("DeliveredQuantity", "AANTAL_GELEVERD"));
    lMappings.add(new XPathXamMapping("InvoicedQuantity", "AANTAL_GEFACTUREERD"));

    return lMappings;
  }

  @Override
  protected String getInvoiceLineChargeXPath()
  {
    return null;
  }

  @Override
  protected List <XamMapping> getInvoiceLineChargeMappings()
  {
    return new ArrayList <>();
  }

  @Override
  protected String getInvoiceLineDiscountXPath()
  {
    // The line itself, so each line yields one discount entry.
    return ".";
  }

  @Override
  protected List <XamMapping> getInvoiceLineDiscountMappings()
  {
    List <XamMapping> lMappings = new ArrayList <>();
    // Like the header, sum() treats a column that the line lacks as 0.
    lMappings.add(new XPathXamMapping("Amount", "sum(KORTING_1_BEDRAG) + sum(KORTING_2_ALS_BEDRAG)"));
    lMappings.add(new ConstantXamMapping("IsDutyFree", "false"));

    return lMappings;
  }

  @Override
  protected Class <? extends AbstractTask> getImplementingClass()
  {
    return ProcessInvoice.class;
  }
}
