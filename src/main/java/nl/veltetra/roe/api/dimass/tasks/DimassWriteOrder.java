/*
 * Builds the XML order document for the Dimass target from one order record and its line records.
 * The header fields, three address blocks and a Lines container come from one fluent XMLBuilder2
 * chain. The loop then appends one Line per record under Lines, and the whole document is returned
 * as a string. Each value is read by column name with getString, so renaming a column in the order
 * or line queries means renaming it here too.
 */
package nl.veltetra.roe.api.dimass.tasks;

import com.jamesmurty.utils.XMLBuilder2;

import nl.veltetra.roe.tasks.WriteOrder;
import nl.knowledgeplaza.util.JdbcUtil;

public class DimassWriteOrder extends WriteOrder {
    
    public DimassWriteOrder() {
        // Passes the target name to WriteOrder; the invoice and confirmation tasks in this package
        // report the same name through getTarget.
        super("Dimass");
    }
    
    
    @Override
    protected String createDocument(JdbcUtil.JdbcMap pOrder, JdbcUtil.JdbcList pOrderLines, JdbcUtil.JdbcMap pOrderConfig) {
        // Each element(...) call descends into a new child and each up() returns to its parent, so
        // the up() calls must mirror the nesting: each address block needs its closing up() to
        // return to Order before the next sibling is added. The chain ends on element("Lines")
        // with no up(), which leaves lBuilder positioned at Lines.
        XMLBuilder2 lBuilder = XMLBuilder2.create("Order")
            .element("Reference").text(pOrder.getString("reference")).up()
            .element("CurrencyCode").text(pOrder.getString("currencycode")).up()
            .element("OrderDate").text(pOrder.getString("order_date")).up()
            .element("RequestedDeliveryDate").text(pOrder.getString("deliver_date")).up()

            .element("ShippingAddress")
                .element("AddressedTo").text(pOrder.getString("sh_addressed_to")).up()
                .element("Street").text(pOrder.getString("sh_street")).up()
                .element("HouseNumber").text(pOrder.getString("sh_houseno")).up()
                .element("City").text(pOrder.getString("sh_city")).up()
                .element("Zipcode").text(pOrder.getString("sh_zipcode")).up()
                .element("Country").text(pOrder.getString("sh_country")).up()
            .up()
            
            .element("InvoiceAddress")
                .element("AddressedTo").text(pOrder.getString("inv_addressed_to")).up()
                .element("Street").text(pOrder.getString("inv_street")).up()
                .element("HouseNumber").text(pOrder.getString("inv_houseno")).up()
                .element("City").text(pOrder.getString("inv_city")).up()
                .element("Zipcode").text(pOrder.getString("inv_zipcode")).up()
                .element("Country").text(pOrder.getString("inv_country")).up()
            .up()
            .element("UltimateConsignee")
                .element("AddressedTo").text(pOrder.getString("uco_addressed_to")).up()
                .element("Street").text(pOrder.getString("uco_street")).up()
                .element("HouseNumber").text(pOrder.getString("uco_houseno")).up()
                .element("City").text(pOrder.getString("uco_city")).up()
                .element("Zipcode").text(pOrder.getString("uco_zipcode")).up()
                .element("Country").text(pOrder.getString("uco_country")).up()
            .up()

            .element("Lines");

        // lBuilder stays at Lines and the per-line chain's result is discarded, so each iteration
        // adds a new Line as a child of Lines, in list order. With zero records the document still
        // holds an empty Lines element.
        for (int i=0; i < pOrderLines.size(); i++) {
            JdbcUtil.JdbcMap lOrderLine = pOrderLines.getRecord(i);
            // The up() after each field returns to Line, so the five fields become siblings inside
            // that Line.
            lBuilder
                .element("Line")
                    .element("Reference").text(lOrderLine.getString("reference")).up()
                    .element("Description").text(lOrderLine.getString("description")).up()
                    .element("BackendID").text(lOrderLine.getString("backend_id")).up()
                    .element("QuantityOrdered").text(lOrderLine.getString("quantity_ordered")).up()
                    .element("UnitCost").text(lOrderLine.getString("unit_cost")).up()
                .up();
        }
        
        // asString serializes the whole built document from the Order root, not just the Lines
        // element where lBuilder points.
        return lBuilder.asString();
    }
    
}
