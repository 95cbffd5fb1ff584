/*
 * Posts EVA orders to /eva/order once per supplier target and follows each order to its end. The
 * checks cover the 200 reply echoing the request, an archived copy, the order and its lines in the
 * database views, and the file written in the supplier's own format. The order helper does the
 * checks every target shares and returns the written document for the target-specific asserts. The
 * second test shows that an unknown target or an extra JSON field answers 500, and that the extra
 * field stores no order.
 */
package nl.veltetra.roe.eva;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import nl.veltetra.roe.RoeTestSupport;

class ProcessOrderTest {

	@BeforeAll
	static void setUp() throws Exception {
		RoeTestSupport.setUp();
	}

	/** Sends the order to the target and gives the document written into the supplier's ORDER workdir. */
	private static String order(String pTarget, String pReference, String pFile) throws Exception {
		// The replacement needs the exact text "Target":"Dimass" with no space; if the resource
		// differed, the target would silently stay Dimass.
		String lOrder = RoeTestSupport.resource("eva-order.json").replace("EVA-1001", pReference)
				.replace("\"Target\":\"Dimass\"", "\"Target\":\"" + pTarget + "\"");
		HttpResponse<String> lResponse = RoeTestSupport.post("/eva/order", "eva-key", "application/json", lOrder);
		// The body is the failure message, so a refused order shows the server's error text.
		assertEquals(200, lResponse.statusCode(), lResponse.body());
		JsonNode lReply = RoeTestSupport.MAPPER.readTree(lResponse.body());
		assertEquals(pReference, lReply.get("request").get("Reference").asText());
		assertTrue(new File(RoeTestSupport.BASE + "eva/order/archive").list().length > 0);

		// Exactly one row is expected per reference, so each call in this class uses its own
		// reference, e.g. EVA-D1.
		List<Map<String, Object>> lOrders = RoeTestSupport.query("select * from bp_order_vw where reference = ?", pReference);
		assertEquals(1, lOrders.size());
		assertEquals(pTarget, lOrders.get(0).get("target"));
		assertEquals("Utrecht", lOrders.get(0).get("sh_city"));
		assertEquals("Postbus", lOrders.get(0).get("inv_street"));
		// No ORDER BY is given, so the view's row order decides which line is index 1 (here the
		// one with backend id DM-200).
		List<Map<String, Object>> lLines = RoeTestSupport.query("select * from bp_order_line_vw where parent_id = ?", lOrders.get(0).get("instance_id"));
		assertEquals(2, lLines.size());
		assertEquals("DM-200", lLines.get(1).get("backend_id"));
		// compareTo rather than equals, because BigDecimal.equals also compares scale: 59.5 and
		// 59.50 are not equal but compare as 0.
		assertEquals(0, new BigDecimal("59.5").compareTo((BigDecimal) lLines.get(1).get("unit_cost")));
		// A new order starts with zero delivered on its lines.
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) lLines.get(1).get("delivered_quantity")));
		// pFile is relative to BASE, e.g. dimass/order/work/order_EVA-D1.xml: the supplier's order
		// work folder, then order_ plus the reference.
		return Files.readString(new File(RoeTestSupport.BASE + pFile).toPath());
	}

	@Test
	void writesTheOrderForEachTarget() throws Exception {
		String lDimass = order("Dimass", "EVA-D1", "dimass/order/work/order_EVA-D1.xml");
		assertTrue(lDimass.contains("<RequestedDeliveryDate>2026-12-20</RequestedDeliveryDate>"), lDimass);
		// The second input line appears as one Line element with reference, description, backend
		// id, quantity and a unit cost of 59.5.
		assertTrue(lDimass.contains("<Line><Reference>L2</Reference><Description>Parasol</Description><BackendID>DM-200</BackendID><QuantityOrdered>1</QuantityOrdered><UnitCost>59.5</UnitCost></Line>"), lDimass);

		String lJoba = order("JobaLeisure", "EVA-J1", "jobaleisure/order/work/order_EVA-J1.xml");
		assertTrue(lJoba.contains("<UltimateConsignee><AddressedTo>Anna</AddressedTo>"), lJoba);

		// Amacom alone gets JSON; its house number is a separate number field (12), while TechData
		// below joins it into the street as "Kerkstraat 12".
		JsonNode lAmacom = RoeTestSupport.MAPPER.readTree(order("Amacom", "EVA-A1", "amacom/order/work/order_EVA-A1.json"));
		assertEquals(12, lAmacom.get("shipment").get("house_number").asInt());
		assertEquals("DM-100", lAmacom.get("products").get(0).get("product_id").asText());
		assertEquals(2, lAmacom.get("products").get(0).get("amount").asInt());

		String lTechdata = order("TechData", "EVA-T1", "techdata/order/work/order_EVA-T1.xml");
		// The TechData document keeps a DOCTYPE and carries the configured auth code as an
		// attribute.
		assertTrue(lTechdata.contains("<!DOCTYPE OrderEnv"), lTechdata);
		assertTrue(lTechdata.contains("AuthCode=\"techdata-authcode\""), lTechdata);
		assertTrue(lTechdata.contains("<Street>Kerkstraat 12</Street>"), lTechdata);
		assertTrue(lTechdata.contains("<AddItemID Type=\"Buyer\">L2</AddItemID>"), lTechdata);

		String lThimble = order("Thimbletoys", "EVA-TT1", "thimbletoys/order/work/order_EVA-TT1.xml");
		assertTrue(lThimble.contains("<customer>C-77</customer>"), lThimble);
		// Per line, thimbletoyscode holds the backend id (DM-200) and resellercode the EVA line
		// reference (L2).
		assertTrue(lThimble.contains("<thimbletoyscode>DM-200</thimbletoyscode><resellercode>L2</resellercode><ean>8712345000028</ean><quantity>1</quantity>"), lThimble);

		String lVepa = order("VepaBins", "EVA-V1", "vepabins/order/work/order_EVA-V1.xml");
		// VepaBins gets the order and delivery dates in ORK_ fields, and the line reference is
		// packed into ORR_EDIBUFFER as "Reference=L1~".
		assertTrue(lVepa.contains("<ORK_ORDERDATUM>2026-12-17</ORK_ORDERDATUM><ORK_LEVERDATUM>2026-12-20</ORK_LEVERDATUM>"), lVepa);
		assertTrue(lVepa.contains("<ORR_ARTIKELEANCODE>8712345000011</ORR_ARTIKELEANCODE><ORR_AANTALBESTELD>2</ORR_AANTALBESTELD><ORR_EDIBUFFER>Reference=L1~</ORR_EDIBUFFER>"), lVepa);
	}

	@Test
	void failsForAnUnknownTargetOrField() throws Exception {
		String lOrder = RoeTestSupport.resource("eva-order.json").replace("EVA-1001", "EVA-X1").replace("\"Target\":\"Dimass\"", "\"Target\":\"Nobody\"");
		assertEquals(500, RoeTestSupport.post("/eva/order", "eva-key", "application/json", lOrder).statusCode());
		// "Colour":"red" is slipped in just ahead of the Target key, so the only change from a
		// valid order is one unknown field.
		lOrder = RoeTestSupport.resource("eva-order.json").replace("EVA-1001", "EVA-X2").replace("\"Target\":", "\"Colour\":\"red\",\"Target\":");
		assertEquals(500, RoeTestSupport.post("/eva/order", "eva-key", "application/json", lOrder).statusCode());
		assertEquals(0, RoeTestSupport.query("select * from bp_order_vw where reference = 'EVA-X2'").size());
	}
}
