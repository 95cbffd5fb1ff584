/*
 * Renders one order and its lines as an XML order envelope for the supplier named in the
 * constructor. createDocument reads columns from the order map, the line list and the order
 * config. Where a column is null it falls back to a default, and it returns the serialized text
 * with a DOCTYPE naming the supplier's order DTD. isoNow supplies the fallback date.
 */
package nl.veltetra.roe.techdata.tasks;

import com.jamesmurty.utils.XMLBuilder2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import javax.xml.transform.OutputKeys;

import nl.veltetra.roe.tasks.WriteOrder;
import nl.knowledgeplaza.util.JdbcUtil;

public class TechdataWriteOrder extends WriteOrder {

    public TechdataWriteOrder() {
        super("Techdata");
    }

    @Override
    protected String createDocument(JdbcUtil.JdbcMap pOrder, JdbcUtil.JdbcList pOrderLines, JdbcUtil.JdbcMap pOrderConfig) {

        // Epoch milliseconds at build time, appended to the order reference, so MsgID differs each
        // time the same order is built; for example, reference ABC at 1234 gives ABC1234.
        long timestamp = new Date().getTime();


        // Each element() moves down into the new child and each up() moves back to its parent, so
        // this yields OrderEnv/Order/Head with Title, OrderDate, DelDate, CustContact, BillTo and
        // DeliverTo, and leaves lBuilder on Order/Body. DeliverTo ends up inside Head because the
        // up() calls after BillTo return only to Head. Null columns become EUR for currency,
        // today's date for dates and empty text for most address parts; Street joins street and
        // house number and trims, so street Main with no number gives Main.
        XMLBuilder2 lBuilder = XMLBuilder2.create("OrderEnv")
                .attribute("AuthCode", pOrderConfig.getString("token"))
                .attribute("MsgID", pOrder.getString("reference")+""+timestamp)
                .element("Order").attribute("Currency", Optional.ofNullable(pOrder.getString("currencycode")).orElse("EUR"))
                    .attribute("ISOCountryCode", Optional.ofNullable(pOrder.getString("uco_country")).orElse(""))
                    .element("Head")
                        .element("Title")
                            .text(pOrder.getString("reference"))
                            .up()
                        .element("OrderDate")
                            .text(Optional.ofNullable(pOrder.getString("order_date")).orElse(isoNow()))
                            .up()
                        .element("DelDate")
                            .text(Optional.ofNullable(pOrder.getString("deliver_date")).orElse(isoNow()))
                            .up()
                        .element("CustContact")
                            .text(Optional.ofNullable(pOrder.getString("sh_addressed_to")).orElse(pOrder.getString("customer_firstname")))
                            .up()
                        .element("BillTo")
                            .element("Address")
                                .element("Name1")
                                    .text(Optional.ofNullable(pOrder.getString("inv_addressed_to")).orElse(""))
                                    .up()
                                .element("Street")
                                    .text(String.format("%s %s", Objects.toString(pOrder.getString("inv_street"), ""), Objects.toString(pOrder.getString("inv_houseno"), "")).trim())
                                    .up()
                                .element("ZIP")
                                    .text(Optional.ofNullable(pOrder.getString("inv_zipcode")).orElse(""))
                                    .up()
                                .element("City")
                                    .text(Optional.ofNullable(pOrder.getString("inv_city")).orElse(""))
                                    .up()
                                .element("Country")
                                    .text(Optional.ofNullable(pOrder.getString("inv_country")).orElse(""))
                                    .up()
                                .up() 
                            .up()
                    .element("DeliverTo")
                        .element("Address")
                            .element("Name1")
                                .text(Optional.ofNullable(pOrder.getString("sh_addressed_to")).orElse(""))
                                .up()
                            .element("Street")
                                .text(String.format("%s %s", Objects.toString(pOrder.getString("sh_street"), ""), Objects.toString(pOrder.getString("sh_houseno"), "")).trim())
                                .up()
                            .element("ZIP")
                                .text(Optional.ofNullable(pOrder.getString("sh_zipcode")).orElse(""))
                                .up()
                            .element("City")
                                .text(Optional.ofNullable(pOrder.getString("sh_city")).orElse(""))
                                .up()
                            .element("Country")
                                    .text(Optional.ofNullable(pOrder.getString("sh_country")).orElse(""))
                                    .up()
                             .up()
                        .up()
                .up()
                    .element("Body");

        // Appends one Line per record, in list order. lBuilder stays on Body because element()
        // returns a new builder for the child, so the trailing up() result is dropped and every
        // Line lands under Body.
        for (int i = 0; i < pOrderLines.size(); i++) {
            JdbcUtil.JdbcMap lOrderLine = pOrderLines.getRecord(i);
            
            // A line carries the supplier item id from backend_id, the EAN and buyer reference as
            // typed AddItemID elements, and the ordered quantity; a null backend_id, ean or
            // quantity becomes empty text.
            lBuilder.element("Line")
                    .element("ItemID")
                        .text(Optional.ofNullable(lOrderLine.getString("backend_id")).orElse(""))
                        .up()
                    .element("AddItemID")
                        .attribute("Type", "EAN")
                        .text(Optional.ofNullable(lOrderLine.getString("ean")).orElse(""))
                        .up()
                    .element("AddItemID")
                        .attribute("Type", "Buyer")
                        .text(lOrderLine.getString("reference"))
                        .up()
                    .element("Qty")
                        .text(Optional.ofNullable(lOrderLine.getString("quantity_ordered")).orElse(""))
                        .up()
                    .up();           
        }

     



        // Serializer settings: XML output, indented, with a system DOCTYPE naming the supplier's
        // order DTD.
        Properties lProperties = new Properties();
        lProperties.put(OutputKeys.METHOD, "xml");
        lProperties.put(OutputKeys.INDENT, "yes");
        lProperties.put(OutputKeys.DOCTYPE_SYSTEM, "https://intcom.xml.quality.techdata.de/XMLGate/dtd/ixOrder6.dtd");


        // Serializes the whole document from OrderEnv, not only the Body node the builder points
        // at.
        return lBuilder.asString(lProperties);


    }
    
    /**
     * Today's date as eight digits (year, month, day) in the JVM default time zone, used when
     * order_date or deliver_date is null.
     */
    private String isoNow(){
        SimpleDateFormat lFmt = new SimpleDateFormat("yyyyMMdd");
        return lFmt.format(new Date());
    }
}
