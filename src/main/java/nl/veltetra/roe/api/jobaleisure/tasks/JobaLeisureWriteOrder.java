/*
 * Builds the XML order document for JobaLeisure from one order record and its order lines, as the
 * supplier-specific step of the WriteOrder flow. The constructor passes the JobaLeisure target to
 * the parent. createDocument maps database columns to fixed element names: header fields first,
 * then three address blocks with the same layout, then one Line element per order line under
 * Lines.
 */
package nl.veltetra.roe.api.jobaleisure.tasks;

import com.jamesmurty.utils.XMLBuilder2;

import nl.veltetra.roe.tasks.WriteOrder;
import nl.knowledgeplaza.util.JdbcUtil;

public class JobaLeisureWriteOrder extends WriteOrder
{
	public JobaLeisureWriteOrder()
	{
		super("JobaLeisure");
	}

	/**
	 * The builder keeps a cursor. Each element(...).text(...).up() adds one leaf and returns to
	 * its parent, and each address block ends with an extra up() so the next block becomes a
	 * sibling under Order. The chain ends on Lines, which is why the loop appends each Line there.
	 */
	@Override
	protected String createDocument(JdbcUtil.JdbcMap pOrder, JdbcUtil.JdbcList pOrderLines, JdbcUtil.JdbcMap pOrderConfig)
	{
		// Create the document builder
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

		// Add the lines
		for (int i = 0; i < pOrderLines.size(); i++)
		{
			// Parameters
			JdbcUtil.JdbcMap lOrderLine = pOrderLines.getRecord(i);

			// Add the line
			lBuilder.element("Line")
				.element("Reference").text(lOrderLine.getString("reference")).up()
				.element("Description").text(lOrderLine.getString("description")).up()
				.element("BackendID").text(lOrderLine.getString("backend_id")).up()
				.element("QuantityOrdered").text(lOrderLine.getString("quantity_ordered")).up()
				.element("UnitCost").text(lOrderLine.getString("unit_cost")).up()
				.up();
		}

		// Each loop pass adds a Line and climbs back, so the cursor still sits on Lines; asString
		// serialises the document from its root, so no more up() calls are needed. With zero order
		// lines the output holds an empty Lines element.
		return lBuilder.asString();
	}

}
