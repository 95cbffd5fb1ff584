/*
 * Maps a Techdata order response onto an order update under the type "OrderStatus". It uses the
 * same header and line mappings as RetrieveOrderConfirmation, except that the order reference path
 * has no leading slash. The order is found by customer PO. State and date come from the header,
 * and ids, quantities, prices and delivery date come from each Line.
 */
package nl.veltetra.roe.techdata.tasks;

import java.util.ArrayList;
import java.util.List;

import nl.veltetra.roe.api.mapping.ConstantXamMapping;
import nl.veltetra.roe.api.mapping.XPathXamMapping;
import nl.veltetra.roe.api.mapping.XamMapping;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.UpdateOrder;

public class RetrieveOrderStatus extends UpdateOrder {

    @Override
    protected String getType() {
        return "OrderStatus";
    }

    @Override
    protected String getTarget() {
        return "Techdata";
    }

    @Override
    protected String getOrderReferenceXPath() {
        // This is relative, like the other header paths here, whereas RetrieveOrderConfirmation
        // uses "/OrdRsp/..." for the same field.
        return "OrdRsp/Head/Reference/CustPO";
    }

    @Override
    protected List<XamMapping> getOrderMappings() {

        // The one date argument fills all three %1$s slots. For example, 12345678 becomes
        // "1234-56-78".
        String lSalesOrderDateXPath = String.format("concat(substring(%1$s, 1, 4), '-', substring(%1$s, 5, 2), '-', substring(%1$s, 7, 2))", "OrdRsp/Head/SalesOrderDate/text()");
        List<XamMapping> lMappings = new ArrayList<>();

        lMappings.add(new XPathXamMapping("OrderState", "OrdRsp/Head/OverallStatus"));
        lMappings.add(new XPathXamMapping("OrderDate", lSalesOrderDateXPath));
        lMappings.add(new ConstantXamMapping("Target", getTarget()));
        // The currency is fixed at EUR and is not taken from the message.
        lMappings.add(new ConstantXamMapping("CurrencyCode", "EUR"));

        return lMappings;
    }

    @Override
    protected String getOrderLinesXPath() {
        // Line mappings are evaluated relative to each Line element matched here.
        return "OrdRsp/Body/Line";
    }

    @Override
    protected String getOrderLineReferenceXPath() {
        return "ItemID[@Type='Buyer']";
    }

    @Override
    protected String getOrderLineBackendIdXPath() {
        // This returns null, so no separate backend-id path is offered. The BackendID line mapping
        // below still reads the Techdata item id.
        return null;
    }

    @Override
    protected List<XamMapping> getOrderLineMappings() {
        List<XamMapping> lMappings = new ArrayList<>();

        lMappings.add(new XPathXamMapping("Reference", "ItemID[@Type='Buyer']"));
        lMappings.add(new XPathXamMapping("BackendID", "ItemID[@Type='Techdata']"));
        // The three quantity fields are chosen by ItemQty's Type attribute: ordered, remaining and
        // delivered.
        lMappings.add(new XPathXamMapping("QuantityOrdered", "ItemQty[@Type='ordered']"));
        lMappings.add(new XPathXamMapping("BackOrderQuantity", "ItemQty[@Type='remaining']"));
        lMappings.add(new XPathXamMapping("DeliveredQuantity", "ItemQty[@Type='delivered']"));
        // The cancelled quantity is always "0", whatever the line says.
        lMappings.add(new ConstantXamMapping("CancelledQuantity", "0"));
        lMappings.add(new XPathXamMapping("Barcode", "ItemID[@Type='EAN']"));
        // UnitCost and UnitPrice both come from ItemPrice.
        lMappings.add(new XPathXamMapping("UnitCost", "ItemPrice"));
        lMappings.add(new XPathXamMapping("UnitPrice", "ItemPrice"));
        lMappings.add(new XPathXamMapping("TotalAmount", "ItemTotalPrice"));
        lMappings.add(new XPathXamMapping("DeliveryDate", "DeliveryDate"));

        return lMappings;
    }

    @Override
    protected Class<? extends AbstractTask> getImplementingClass() {
        return RetrieveOrderStatus.class;
    }
}
