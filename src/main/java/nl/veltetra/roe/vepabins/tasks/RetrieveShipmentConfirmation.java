/*
 * Describes how the inherited order-update task reads a shipment confirmation. The order is
 * located by EXTERN_ORDERNUMMER, given the shipped state and header values, and gets tracking
 * fields from the COLLO elements under it. Each ORDERREGEL becomes one line update. Lines use the
 * same relative Reference lookup as the order confirmation, and only the barcode and quantities
 * are mapped.
 */
package nl.veltetra.roe.vepabins.tasks;

import java.util.ArrayList;
import java.util.List;

import nl.veltetra.roe.api.mapping.ConstantXamMapping;
import nl.veltetra.roe.api.mapping.IfPresentXamMapping;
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

    lMappings.add(new ConstantXamMapping("OrderState", "shipped"));
    lMappings.add(new XPathXamMapping("OrderDate", "/root/splitted/ORDER/ORDERDATUM"));
    lMappings.add(new XPathXamMapping("CurrencyCode", "/root/general/DOCUMENT/VALUTA_CODE"));
    lMappings.add(new ConstantXamMapping("Target", getTarget()));
    // Tracking ID and link both come from the COLLO elements under the order.
    lMappings.add(new XPathXamMapping("Tracking.ID", "/root/splitted/ORDER/COLLI/COLLO/TRACKTRACE_CODE"));
    lMappings.add(new XPathXamMapping("Tracking.Link", "/root/splitted/ORDER/COLLI/COLLO/TRACKTRACE_URL"));
    // The carrier name is a fixed value, not read from the document. It is tied to the same
    // track-and-trace code path as Tracking.ID.
    lMappings.add(new IfPresentXamMapping("Carrier.Name", "/root/splitted/ORDER/COLLI/COLLO/TRACKTRACE_CODE", "DPD"));

    return lMappings;
  }

  @Override
  protected String getOrderLinesXPath()
  {
    return "/root/splitted/ORDER/ORDERREGELS/ORDERREGEL";
  }

  @Override
  protected String getOrderLineBackendIdXPath()
  {
    // No backend ID path is given, so lines are described by the reference path and the mapped
    // fields alone.
    return null;
  }

  @Override
  protected String getOrderLineReferenceXPath()
  {
    return "ORR_EDI_INFO/ORREI_VELD/ORREI_VELD_NAAM[text()=\"Reference\"]/following-sibling::*[1]";
  }

  @Override
  protected List <XamMapping> getOrderLineMappings()
  {
    List <XamMapping> lOrderLineMapping = new ArrayList <>();
    lOrderLineMapping.add(new XPathXamMapping("Barcode", "ARTIKEL_EANCODE"));
    lOrderLineMapping.add(new XPathXamMapping("QuantityOrdered", "AANTAL_BESTELD"));
    // Only quantities are mapped here, while the order confirmation also maps prices, tax, totals
    // and delivery date.
    lOrderLineMapping.add(new XPathXamMapping("DeliveredQuantity", "AANTAL_GELEVERD"));

    return lOrderLineMapping;
  }

  @Override
  protected Class <? extends AbstractTask> getImplementingClass()
  {
    return RetrieveShipmentConfirmation.class;
  }
}
