/*
 * Describes how the inherited order-update task reads a received order confirmation. The order is
 * located by EXTERN_ORDERNUMMER and given the confirmed state plus header values, and each
 * ORDERREGEL becomes one line update. Header paths are absolute. Line paths, including the
 * reference lookup, are relative to the matched ORDERREGEL. Lines have no backend ID path, so each
 * line is described only by its reference and the mapped fields.
 */
package nl.veltetra.roe.vepabins.tasks;

import java.util.ArrayList;
import java.util.List;

import nl.veltetra.roe.api.mapping.ConstantXamMapping;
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
    return "VepaBins";
  }

  @Override
  protected String getOrderReferenceXPath()
  {
    return "/root/splitted/ORDER/EXTERN_ORDERNUMMER";
  }

  @Override
  protected List <XamMapping> getOrderMappings()
  {
    List <XamMapping> lMappings = new ArrayList <>();

    lMappings.add(new XPathXamMapping("OrderDate", "/root/splitted/ORDER/ORDERDATUM"));
    // The currency is read from the document's general section, not from the order element.
    lMappings.add(new XPathXamMapping("CurrencyCode", "/root/general/DOCUMENT/VALUTA_CODE"));
    lMappings.add(new ConstantXamMapping("OrderState", "confirmed"));
    lMappings.add(new ConstantXamMapping("Target", getTarget()));

    return lMappings;
  }

  @Override
  protected String getOrderLinesXPath()
  {
    return "/root/splitted/ORDER/ORDERREGELS/ORDERREGEL";
  }

  @Override
  protected String getOrderLineReferenceXPath()
  {
    // Relative to each ORDERREGEL, like the line mappings below.
    return "ORR_EDI_INFO/ORREI_VELD/ORREI_VELD_NAAM[text()=\"Reference\"]/following-sibling::*[1]";
  }

  @Override
  protected String getOrderLineBackendIdXPath()
  {
    // No backend ID available
    return null;
  }

  @Override
  protected List <XamMapping> getOrderLineMappings()
  {
    List <XamMapping> lOrderLineMapping = new ArrayList <>();
    lOrderLineMapping.add(new XPathXamMapping("Barcode", "ARTIKEL_EANCODE"));
    // Climbs from ORDERREGEL through ORDERREGELS, ORDER and splitted to root, so this resolves to
    // /root/general/DOCUMENT/LEVERDATUM and every line gets the same delivery date.
    lOrderLineMapping.add(new XPathXamMapping("DeliveryDate", "../../../../general/DOCUMENT/LEVERDATUM"));
    lOrderLineMapping.add(new XPathXamMapping("UnitPrice", "BRUTOPRIJS_PER_EENHEID"));
    lOrderLineMapping.add(new XPathXamMapping("UnitPriceInTax", "NETTOPRIJS_PER_EENHEID"));
    lOrderLineMapping.add(new XPathXamMapping("TaxPercentage", "BTWPERCENTAGE"));
    lOrderLineMapping.add(new XPathXamMapping("TotalAmount", "REGELTOTAAL"));
    lOrderLineMapping.add(new XPathXamMapping("QuantityOrdered", "AANTAL_BESTELD"));
    lOrderLineMapping.add(new XPathXamMapping("BackOrderQuantity", "AANTAL_IN_BACKORDER"));
    // Cancelled quantity is not read from the document; each line reports 0.
    lOrderLineMapping.add(new ConstantXamMapping("CancelledQuantity", "0"));
    lOrderLineMapping.add(new XPathXamMapping("DeliveredQuantity", "AANTAL_GELEVERD"));

    return lOrderLineMapping;
  }

  @Override
  protected Class <? extends AbstractTask> getImplementingClass()
  {
    return RetrieveOrderConfirmation.class;
  }
}
