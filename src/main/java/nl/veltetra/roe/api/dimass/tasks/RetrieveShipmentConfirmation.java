/*
 * Maps a Dimass ShipmentConfirmation XML document onto order and order-line fields for
 * UpdateOrder. Header, tracking and carrier values are read with absolute paths, and the order
 * state is set to a fixed value rather than read from the document. Each Line element, identified
 * by its BackendId child, contributes only its ordered and delivered quantities.
 */
package nl.veltetra.roe.api.dimass.tasks;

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
        return "Dimass";
    }

    @Override
    protected String getOrderReferenceXPath() {
        return "/ShipmentConfirmation/Reference";
    }

    @Override
    protected List<XamMapping> getOrderMappings() {
        List<XamMapping> lMappings = new ArrayList<>();
        lMappings.add(new XPathXamMapping("Target", "/ShipmentConfirmation/Sender"));
        // Every shipment confirmation sets OrderState to shipped, whatever the document holds;
        // ConstantXamMapping takes a value instead of a path.
        lMappings.add(new ConstantXamMapping("OrderState", "shipped"));
        lMappings.add(new XPathXamMapping("OrderDate", "/ShipmentConfirmation/OrderDate"));
        lMappings.add(new XPathXamMapping("CurrencyCode", "/ShipmentConfirmation/CurrencyCode"));
        // Dotted field names pair with nested elements: Tracking/ID becomes Tracking.ID and
        // Carrier/Name becomes Carrier.Name.
        lMappings.add(new XPathXamMapping("Tracking.ID", "/ShipmentConfirmation/Tracking/ID"));
        lMappings.add(new XPathXamMapping("Tracking.Link", "/ShipmentConfirmation/Tracking/Link"));
        lMappings.add(new XPathXamMapping("Carrier.ID", "/ShipmentConfirmation/Carrier/ID"));
        lMappings.add(new XPathXamMapping("Carrier.Name", "/ShipmentConfirmation/Carrier/Name"));
        return lMappings;
    }

    @Override
    protected String getOrderLinesXPath() {
        return "/ShipmentConfirmation/Line";
    }

    @Override
    protected String getOrderLineReferenceXPath() {
        // As in the order confirmation, lines have no reference path and rely on the backend id
        // path alone.
        return null;
    }

    @Override
    protected String getOrderLineBackendIdXPath() {
        // XPath names are case-sensitive, and this reads BackendId while the order confirmation
        // reads BackendID, so each document type must use its own spelling.
        return "BackendId";
    }

    @Override
    protected List<XamMapping> getOrderLineMappings() {
        List<XamMapping> lMappings = new ArrayList<>();
        // OrderedQuantity is stored as QuantityOrdered, the same field the order confirmation
        // fills; both paths are relative to each Line element.
        lMappings.add(new XPathXamMapping("QuantityOrdered", "OrderedQuantity"));
        lMappings.add(new XPathXamMapping("DeliveredQuantity", "DeliveredQuantity"));

        return lMappings;
    }

    @Override
    protected Class<? extends AbstractTask> getImplementingClass() {
        // Returns this concrete class rather than the parent UpdateOrder.
        return RetrieveShipmentConfirmation.class;
    }

}
