/*
 * Turns one stored order and its line records into an outgoing XML document. The header comes from
 * the order record, and a single shipping address is built from its sh_ fields. One ORDERREGEL is
 * appended for each line record. The constructor passes the target constant to WriteOrder.
 */
package nl.veltetra.roe.vepabins.tasks;

import com.jamesmurty.utils.XMLBuilder2;

import nl.veltetra.roe.tasks.WriteOrder;
import nl.knowledgeplaza.util.JdbcUtil;

public class VepaBinsWriteOrder extends WriteOrder
{

  public VepaBinsWriteOrder()
  {
    super("VepaBins");
  }

  /**
   * Each element() steps into a new child and each up() returns to its parent, so after the header
   * chain lBuilder points at ORDERREGELS. The street line joins street and house number with a
   * space, so Main and 12 give Main 12. The debtor code is a fixed value for every order.
   */
  @Override
  protected String createDocument(JdbcUtil.JdbcMap pOrder, JdbcUtil.JdbcList pOrderLines, JdbcUtil.JdbcMap pOrderConfig)
  {
    // Create master XML first
    XMLBuilder2 lBuilder = XMLBuilder2.create("KING_ORDERS")
        .element("ORDERS")
          .element("ORDER")
            .element("ORDERKOP")
              .element("ORK_EXTERNORDERNUMMER").text(pOrder.getString("reference")).up()
              .element("ORK_REFERENTIE").text(pOrder.getString("reference")).up()
              .element("ORK_ORDERDATUM").text(pOrder.getString("order_date")).up()
              .element("ORK_LEVERDATUM").text(pOrder.getString("deliver_date")).up()
              .element("ORK_DEBITEUREANCODE").text("8712533990018").up()
              .element("ORK_VERZENDADRES")
                .element("ADR_NAAM1").text(pOrder.getString("sh_addressed_to")).up()
                .element("ADR_STRAAT").text(String.format("%s %s", pOrder.getString("sh_street"), pOrder.getString("sh_houseno"))).up()
                .element("ADR_POSTCODE").text(pOrder.getString("sh_zipcode")).up()
                .element("ADR_WOONPLAATS").text(pOrder.getString("sh_city")).up()
                .element("ADR_LAND").text(pOrder.getString("sh_country")).up()
              .up()
              .element("ORK_EDIORDER").text("true").up()
            .up()
            .element("ORDERREGELS");

    // Append order lines to XML
    for (int i = 0; i < pOrderLines.size(); i++)
    {
      JdbcUtil.JdbcMap lOrderLine = pOrderLines.getRecord(i);
      // lBuilder is not reassigned, so it stays on ORDERREGELS and each line becomes a sibling
      // there. The line reference is stored in the form Reference=value~, so L-17 is written as
      // Reference=L-17~.
      lBuilder.element("ORDERREGEL")
              .element("ORR_SOORT").text("ART").up()
              .element("ORR_ARTIKELEANCODE").text(lOrderLine.getString("ean")).up()
              .element("ORR_AANTALBESTELD").text(lOrderLine.getString("quantity_ordered")).up()
              .element("ORR_EDIBUFFER").text(String.format("Reference=%s~", lOrderLine.getString("reference"))).up()
            .up();
    }

    // Returns the builder's XML as a string; with no line records, ORDERREGELS is left empty.
    return lBuilder.asString();
  }
}
