/*
 * End-to-end checks on an order first placed through the order endpoint. Order confirmation,
 * shipment and invoice documents are then posted from test resources with the reference and sender
 * placeholders filled in. Each step asserts the stored order lines or invoice rows and the single
 * outbound request it caused. Steps depend on earlier ones: the shipment updates the quantities
 * that the confirmation set, and the invoice is matched to that same order reference.
 */
package nl.veltetra.roe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Order confirmations, shipment confirmations and invoices POSTed to the API on an order that EVA
 * placed: the order, its lines and the invoice in the database, and what EVA received.
 */
class ConfirmationsAndInvoicesTest {

	@BeforeAll
	static void setUp() throws Exception {
		RoeTestSupport.setUp();
	}

	private static void order(String pTarget, String pReference) throws Exception {
		// Takes the stored order template and swaps in the test's reference and target supplier.
		// Each test uses its own reference, so orders don't collide in the shared database.
		String lOrder = RoeTestSupport.resource("eva-order.json").replace("EVA-1001", pReference)
				.replace("\"Target\":\"Dimass\"", "\"Target\":\"" + pTarget + "\"");
		assertEquals(200, RoeTestSupport.post("/eva/order", "eva-key", "application/json", lOrder).statusCode());
	}

	/** POSTs the document with REF and SENDER filled in and gives the one request EVA received. */
	private static JsonNode post(String pPath, String pToken, String pType, String pDoc, String pReference, String pSender) throws Exception {
		int lSince = RoeTestSupport.evaCount();
		String lBody = RoeTestSupport.resource("docs/" + pDoc).replace("REF", pReference).replace("SENDER", pSender);
		assertEquals(200, RoeTestSupport.post(pPath, pToken, pType, lBody).statusCode());
		List<JsonNode> lSent = RoeTestSupport.evaRequestsSince(lSince);
		// Each document must cause exactly one outbound request. A second or missing request fails
		// the test here.
		assertEquals(1, lSent.size());
		return lSent.get(0);
	}

	/** The order's lines as "reference backend_id ordered backorder cancelled delivered unit_cost delivery_date". */
	private static List<String> lines(String pReference) throws Exception {
		// concat_ws leaves out NULL arguments, so a line with no delivery date is shorter instead
		// of showing "null".
		return RoeTestSupport.query("select concat_ws(' ', l.reference, l.backend_id, l.quantity_ordered, l.back_order_quantity, "
				+ "l.cancelled_quantity, l.delivered_quantity, l.unit_cost, l.delivery_date) line from bp_order_line_vw l "
				+ "join bp_order_vw o on o.instance_id = l.parent_id where o.reference = ? order by l.instance_id", pReference)
				.stream().map(r -> (String) r.get("line")).toList();
	}

	/** Dimass and JobaLeisure read the same documents. */
	private static void confirmShipAndInvoice(String pPath, String pToken, String pIntName) throws Exception {
		String lReference = "EVA-C-" + pIntName;
		order(pIntName, lReference);

		JsonNode lSent = post(pPath + "/order_conv", pToken, "application/xml", "orderconf.xml", lReference, pIntName);
		// L1 is ordered 2 with 1 on back order and 1 delivered. L2 is ordered 1 and delivered 1.
		assertEquals(List.of("L1 DM-100 2 1 0 1 24.95 2026-12-22", "L2 DM-200 1 0 0 1 59.50 2026-12-23"), lines(lReference));
		assertEquals("/eva/orderconfirmation", lSent.get("path").asText());
		assertEquals(lReference, lSent.get("Reference").asText());
		assertEquals(1, lSent.get("Lines").get(0).get("BackOrderQuantity").asInt());
		assertEquals(0, lSent.get("Lines").get(1).get("BackOrderQuantity").asInt());
		// 59.50 × 1.09 = 64.855, kept unrounded in the confirmation. The invoice below carries the
		// two-decimal 64.86.
		assertEquals(64.855, lSent.get("Lines").get(1).get("UnitPriceInTax").asDouble(), 0.0001);

		lSent = post(pPath + "/shipment", pToken, "application/xml", "shipment.xml", lReference, pIntName);
		Map<String, Object> lOrder = RoeTestSupport.query("select * from bp_order_vw where reference = ?", lReference).get(0);
		assertEquals("shipped 3SABC123 POSTNL PostNL", lOrder.get("order_state") + " " + lOrder.get("tracking_id") + " "
				+ lOrder.get("carrier_id") + " " + lOrder.get("carrier_name"));
		// After the shipment, L1's delivered quantity rises from 1 to 2, while ordered and back
		// order stay the same.
		assertEquals("L1 DM-100 2 1 0 2 24.95 2026-12-22", lines(lReference).get(0));
		assertEquals("/eva/shipment", lSent.get("path").asText());
		assertEquals("https://tracking.invalid/3SABC123", lSent.get("Shipments").get(0).get("Tracking").get("Link").asText());
		assertEquals(2, lSent.get("Shipments").get(0).get("Lines").get(0).get("DeliveredQuantity").asInt());

		// no charges in this invoice; one discount on the invoice and one on its first line
		lSent = post(pPath + "/invoice", pToken, "application/xml", "invoice.xml", lReference, pIntName);
		assertEquals("/eva/invoice", lSent.get("path").asText());
		assertEquals("INV-" + lReference, lSent.get("InvoiceNumber").asText());
		assertEquals(0, lSent.get("Charges").size());
		assertEquals(2.0, lSent.get("Discounts").get(0).get("Amount").asDouble());
		assertEquals(64.86, lSent.get("Lines").get(1).get("UnitPriceInTax").asDouble());
		assertEquals(126.8, lSent.get("Totals").get("InvoiceAmount").asDouble());
		// The invoice-level discount is in the Discounts list. The line discount of 1.25 is stored
		// against DM-100 in the line discount view.
		assertEquals(List.of(Map.of("backend_id", "DM-100", "amount", new BigDecimal("1.25"))),
				RoeTestSupport.query("select l.backend_id, d.amount from bp_invoice_line_disc_vw d join bp_invoice_line_vw l on l.instance_id = d.parent_id "
						+ "join bp_invoice_vw i on i.instance_id = l.parent_id where i.invoice_number = ?", "INV-" + lReference));
	}

	@Test
	void dimass() throws Exception {
		confirmShipAndInvoice("/dimass", "dimass-key", "Dimass");

		// a JSON invoice is turned into XML first; charges and discounts stay with their own line
		JsonNode lSent = post("/dimass/invoice", "dimass-key", "application/json", "invoice.json", "EVA-J-Dimass", "Dimass");
		assertEquals(6.95, lSent.get("Charges").get(0).get("Amount").asDouble());
		assertEquals(6.95, lSent.get("Totals").get("ChargeAmount").asDouble());
		// Rows are sorted by the whole text, so the charge on DM-100 comes before the discount on
		// DM-200.
		assertEquals(List.of("DM-100 charge 1.50", "DM-200 discount 3.00"), RoeTestSupport.query(
				"select concat_ws(' ', l.backend_id, x.kind, x.amount) v from bp_invoice_line_vw l join bp_invoice_vw i on i.instance_id = l.parent_id "
				+ "join (select parent_id, 'charge' kind, amount from bp_invoice_line_charge_vw union all select parent_id, 'discount', amount from bp_invoice_line_disc_vw) x "
				+ "on x.parent_id = l.instance_id where i.invoice_number = 'INV-EVA-J-Dimass' order by 1").stream().map(r -> r.get("v")).toList());
	}

	@Test
	void sendToEvaFails() throws Exception {
		order("Dimass", "EVA-F-1");
		// Moves the two message types from the stub's port 8091 to port 1, so both sends fail and
		// each POST must answer 500. The finally block swaps the port back for the tests that
		// follow.
		RoeTestSupport.update("update bp_msg_type set uri = replace(uri, ':8091/', ':1/') where msg_code in ('EVA_SHIPMENT', 'EVA_INVOICE')");
		try {
			for (String lDoc : List.of("shipment", "invoice")) {
				String lBody = RoeTestSupport.resource("docs/" + lDoc + ".xml").replace("REF", "EVA-F-1").replace("SENDER", "Dimass");
				assertEquals(500, RoeTestSupport.post("/dimass/" + lDoc, "dimass-key", "application/xml", lBody).statusCode(), lDoc);
			}
		} finally {
			RoeTestSupport.update("update bp_msg_type set uri = replace(uri, ':1/', ':8091/') where msg_code in ('EVA_SHIPMENT', 'EVA_INVOICE')");
		}
	}

	@Test
	void jobaLeisure() throws Exception {
		confirmShipAndInvoice("/jobaleisure", "jobaleisure-key", "JobaLeisure");
	}

	@Test
	void vepaBins() throws Exception {
		String lReference = "EVA-C-VepaBins";
		order("VepaBins", lReference);

		// lines come in another order than the order's and are matched by their reference
		JsonNode lSent = post("/vepabins/order_conv", "vepabins-key", "application/xml", "vepabins-orderconf.xml", lReference, "");
		// L1 is fully delivered, 2 of 2, while L2 has 1 on back order and 0 delivered.
		assertEquals(List.of("L1 DM-100 2 0 0 2 24.95 2026-12-28", "L2 DM-200 1 1 0 0 59.50 2026-12-28"), lines(lReference));
		assertEquals(71.99, lSent.get("Lines").get(1).get("UnitPriceInTax").asDouble());
		assertEquals("/eva/orderconfirmation", lSent.get("path").asText());

		// The shipment endpoint is given the same confirmation document, and the order state must
		// become shipped.
		lSent = post("/vepabins/shipment", "vepabins-key", "application/xml", "vepabins-orderconf.xml", lReference, "");
		assertEquals("shipped", RoeTestSupport.query("select order_state from bp_order_vw where reference = ?", lReference).get(0).get("order_state"));
		assertEquals("DPD", lSent.get("Carrier").get("Name").asText());
		assertEquals("05212345678", lSent.get("Shipments").get(0).get("Tracking").get("ID").asText());

		lSent = post("/vepabins/invoice", "vepabins-key", "application/xml", "vepabins-invoice.xml", lReference, "");
		assertEquals("VF-" + lReference, lSent.get("InvoiceNumber").asText());
		// 3.5 equals 1.5 + 2, the two line discounts checked below.
		assertEquals(3.5, lSent.get("Totals").get("DiscountAmount").asDouble());
		assertEquals(71.99, lSent.get("Lines").get(1).get("UnitPriceInTax").asDouble());
		assertEquals(List.of("DM-100 1.5", "DM-200 2"), RoeTestSupport.query(
				"select concat_ws(' ', l.backend_id, d.amount) v from bp_invoice_line_disc_vw d join bp_invoice_line_vw l on l.instance_id = d.parent_id "
				+ "join bp_invoice_vw i on i.instance_id = l.parent_id where i.invoice_number = ? order by 1", "VF-" + lReference).stream().map(r -> r.get("v")).toList());
	}
}
