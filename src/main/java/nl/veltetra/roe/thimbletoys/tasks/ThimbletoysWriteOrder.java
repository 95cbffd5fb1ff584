/*
 * Builds the order XML sent to the supplier from one order record and its order lines, returning
 * the whole document as a single string from the createDocument override of WriteOrder. The markup
 * is assembled by string concatenation, so every database value is escaped by hand. Values placed
 * as element text go through escapeXml. Values placed inside CDATA sections go through
 * escapeCData.
 */
package nl.veltetra.roe.thimbletoys.tasks;

import nl.veltetra.roe.tasks.WriteOrder;
import nl.knowledgeplaza.util.JdbcUtil;

public class ThimbletoysWriteOrder extends WriteOrder {

    public ThimbletoysWriteOrder() {
        super("Thimbletoys");
    }

    @Override
    protected String createDocument(JdbcUtil.JdbcMap pOrder, JdbcUtil.JdbcList pOrderLines, JdbcUtil.JdbcMap pOrderConfig) {
        // No newlines or indentation are added, so the result is one line of XML.
        StringBuilder lXml = new StringBuilder();

        // The returned String carries no encoding of its own, so the declared UTF-8 holds only if
        // the caller writes the text out as UTF-8.
        lXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        lXml.append("<order>");

        lXml.append("<reseller>");
        lXml.append("<ordernumber>" + escapeXml(pOrder.getString("reference")) + "</ordernumber>");
        lXml.append("<customer>" + escapeXml(pOrder.getString("customer_id")) + "</customer>");
        lXml.append("<shopname>Kijkshop</shopname>");
        lXml.append("</reseller>");

        lXml.append("<deliver_to>");
        lXml.append("<lastname><![CDATA[" + escapeCData(pOrder.getString("customer_lastname")) + "]]></lastname>");
        lXml.append("<firstname><![CDATA[" + escapeCData(pOrder.getString("customer_firstname")) + "]]></firstname>");
        lXml.append("<salutation><![CDATA[" + "" + "]]></salutation>");
        lXml.append("<emailaddress><![CDATA[" + "" + "]]></emailaddress>");
        lXml.append("<companyName><![CDATA[" + "" + "]]></companyName>");
        // Street and house number are joined with one space before escaping, e.g. "Main St" and
        // "12" give "Main St 12".
        lXml.append("<address><![CDATA[" + escapeCData(pOrder.getString("sh_street") + " " + pOrder.getString("sh_houseno")) + "]]></address>");
        lXml.append("<zipcode>" + escapeXml(pOrder.getString("sh_zipcode")) + "</zipcode>");
        lXml.append("<city><![CDATA[" + escapeCData(pOrder.getString("sh_city")) + "]]></city>");
        lXml.append("<country>" + escapeXml(pOrder.getString("sh_country")) + "</country>");
        lXml.append("</deliver_to>");

        lXml.append("<products>");
        // Adds one product element per order line, in list order; an empty list still yields an
        // empty products element.
        for (int i=0; i < pOrderLines.size(); i++) {
            JdbcUtil.JdbcMap lLine = pOrderLines.getRecord(i);

            lXml.append("<product>");
            lXml.append("<thimbletoyscode>" + escapeXml(lLine.getString("backend_id")) + "</thimbletoyscode>");
            lXml.append("<resellercode>" + escapeXml(lLine.getString("reference")) + "</resellercode>");
            lXml.append("<ean>" + escapeXml(lLine.getString("ean")) + "</ean>");
            // The quantity is copied as the column's string form, so its number format is whatever
            // getString produces.
            lXml.append("<quantity>" + escapeXml(lLine.getString("quantity_ordered")) + "</quantity>");
            lXml.append("</product>");
        }
        lXml.append("</products>");

        lXml.append("</order>");
        return lXml.toString();
    }

    /**
     * String.valueOf turns null into "null". "&" must be replaced first, or the "&" of "&lt;" is
     * escaped again ("&amp;lt;").
     */
    private static String escapeXml(String pValue) {
        return String.valueOf(pValue)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * A literal "]]>" would close the CDATA section early, so it is split across two sections,
     * e.g. "a]]>b" becomes "a]]]]><![CDATA[>b", which a parser reads back as "a]]>b".
     */
    private static String escapeCData(String pValue) {
        return String.valueOf(pValue).replace("]]>", "]]]]><![CDATA[>");
    }
}
