/*
 * Maps a Dimass OrderConfirmation XML document onto order and order-line fields for UpdateOrder.
 * The order is found through the absolute Reference path and its header fields through paths under
 * OrderConfirmation. Each Line element is keyed by its BackendID child, and its fields, including
 * two derived tax values, are computed with XPath expressions.
 */
package nl.veltetra.roe.api.dimass.tasks;

import java.util.ArrayList;
import java.util.List;

import nl.veltetra.roe.api.mapping.XPathXamMapping;
import nl.veltetra.roe.api.mapping.XamMapping;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.UpdateOrder;

public class RetrieveOrderConfirmation extends UpdateOrder {
    
    @Override
    protected String getType() {
        return "OrderConfirmation";
    }

    @Override
    protected String getTarget() {
        return "Dimass";
    }

    @Override
    protected String getOrderReferenceXPath() {
        return "/OrderConfirmation/Reference";
    }

    @Override
    protected List<XamMapping> getOrderMappings() {
        List<XamMapping> lMappings = new ArrayList<>();
        // These paths have no leading slash. With the document node as context they select the
        // same elements as /OrderConfirmation/..., but against the OrderConfirmation element
        // itself they would select nothing.
        lMappings.add(new XPathXamMapping("OrderDate", "OrderConfirmation/OrderDate"));
        lMappings.add(new XPathXamMapping("CurrencyCode", "OrderConfirmation/CurrencyCode"));
        // The document's OrderStatus feeds the OrderState field, and its Sender feeds Target.
        lMappings.add(new XPathXamMapping("OrderState", "OrderConfirmation/OrderStatus"));
        lMappings.add(new XPathXamMapping("Target", "OrderConfirmation/Sender"));
        return lMappings;
    }

    @Override
    protected String getOrderLinesXPath() {
        return "OrderConfirmation/Line";
    }

    @Override
    protected String getOrderLineReferenceXPath() {
        // No line reference path is given, so lines are located only through the BackendID path
        // below.
        return null;
    }

    @Override
    protected String getOrderLineBackendIdXPath() {
        return "BackendID";
    }

    @Override
    protected List<XamMapping> getOrderLineMappings() {
        List<XamMapping> lMappings = new ArrayList<>();
        lMappings.add(new XPathXamMapping("DeliveryDate", "DeliveryDate"));
        lMappings.add(new XPathXamMapping("UnitPrice", "UnitPrice"));
        // translate turns a decimal comma into a dot before number(). For example, UnitPrice 12,50
        // with TaxPercentage 21 gives 12.5 * (121 div 100) = 15.125. TaxPercentage goes into
        // number() untranslated, so a comma in it yields NaN, and so does the product.
        lMappings.add(
            new XPathXamMapping(
                "UnitPriceInTax",
                "(number(translate(UnitPrice, ',', '.')) * "
                + "((number(TaxPercentage) + 100) div 100))"
            )
        );
        // Stores the multiplier, not the percentage: a TaxPercentage of 21 is stored as 1.21, the
        // same factor used in UnitPriceInTax.
        lMappings.add(new XPathXamMapping("TaxPercentage", "(number(TaxPercentage) + 100) div 100"));
        lMappings.add(new XPathXamMapping("TotalAmount", "TotalAmount"));
        lMappings.add(new XPathXamMapping("QuantityOrdered", "OrderedQuantity"));
        lMappings.add(new XPathXamMapping("BackOrderQuantity", "BackOrderQuantity", "0"));
        lMappings.add(new XPathXamMapping("CancelledQuantity", "CancelledQuantity", "0"));
        lMappings.add(new XPathXamMapping("DeliveredQuantity", "DeliveredQuantity", "0"));

        return lMappings;
    }

    @Override
    protected Class<? extends AbstractTask> getImplementingClass() {
        return RetrieveOrderConfirmation.class;
    }
    
}
