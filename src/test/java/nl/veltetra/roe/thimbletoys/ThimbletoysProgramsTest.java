/*
 * Runs the Thimbletoys programs' main methods against the FTP folder and checks the database, EVA
 * requests and files. The controller test posts three orders and drops one status file per
 * outcome: received, cancelled and another state. A first run confirms only received and cancelled
 * orders to EVA and uploads orders as they are. A second run with a completed status records the
 * shipment and sends it. The catalog and stock test reads one data feed file, then a copy with
 * changed stock.
 */
package nl.veltetra.roe.thimbletoys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import nl.veltetra.roe.RoeTestSupport;
import nl.veltetra.roe.tasks.Thimbletoys.ThimbleToysController;
import nl.veltetra.roe.thimbletoys.pipelines.RetrieveCatalogFromFtp;
import nl.veltetra.roe.thimbletoys.pipelines.RetrieveStockFromFtp;

/** The Thimbletoys programs against the FTP server and the EVA stand-in. */
class ThimbletoysProgramsTest {

	/**
	 * Status files and the data feed are placed here, and uploaded orders are expected to land
	 * here.
	 */
	private static final String FTP = RoeTestSupport.BASE + "stubs/ftp/thimbletoys/";

	@BeforeAll
	static void setUp() throws Exception {
		RoeTestSupport.setUp();
	}

	/**
	 * Writes a status resource into the FTP folder under the given file name, with REF replaced by
	 * the order reference.
	 */
	private static void status(String pFile, String pResource, String pReference) throws Exception {
		new File(FTP).mkdirs();
		Files.writeString(new File(FTP + pFile).toPath(), RoeTestSupport.resource("thimbletoys/" + pResource).replace("REF", pReference));
	}

	/**
	 * One string per order line, in line instance order: state, tracking id, carrier, ordered,
	 * back-order, cancelled and delivered quantities, and delivery date. concat_ws drops nulls, so
	 * "received 2 2 0 0" has no tracking, carrier or date.
	 */
	private static List<String> lines(String pReference) throws Exception {
		return RoeTestSupport.query("select concat_ws(' ', o.order_state, o.tracking_id, o.carrier_id, l.quantity_ordered, l.back_order_quantity, "
				+ "l.cancelled_quantity, l.delivered_quantity, l.delivery_date) v from bp_order_line_vw l join bp_order_vw o on o.instance_id = l.parent_id "
				+ "where o.reference = ? order by l.instance_id", pReference).stream().map(r -> (String) r.get("v")).toList();
	}

	@Test
	void controller() throws Exception {
		// One order per status outcome, so each file below changes a different order.
		for (String lReference : List.of("EVA-TT-1", "EVA-TT-2", "EVA-TT-3")) {
			String lOrder = RoeTestSupport.resource("eva-order.json").replace("EVA-1001", lReference)
					.replace("\"Target\":\"Dimass\"", "\"Target\":\"Thimbletoys\"");
			assertEquals(200, RoeTestSupport.post("/eva/order", "eva-key", "application/json", lOrder).statusCode());
		}
		status("status_001.xml", "status-received.xml", "EVA-TT-1");
		status("status_003.xml", "status-cancelled.xml", "EVA-TT-2");
		status("status_004.xml", "status-other.xml", "EVA-TT-3");
		// an order file with Windows line ends reaches the server as it is
		String lCrlf = "<order>\r\n<ordernumber>EVA-TT-4</ordernumber>\r\n</order>\r\n";
		// Placed straight into the order work folder, so its CRLF line ends are compared byte for
		// byte with the uploaded copy below.
		Files.writeString(new File(RoeTestSupport.BASE + "thimbletoys/order/work/order_EVA-TT-4.xml").toPath(), lCrlf);
		int lSince = RoeTestSupport.evaCount();

		ThimbleToysController.main(new String[0]);

		// A received order puts every ordered unit on back order (2 2 and 1 1).
		assertEquals(List.of("received 2 2 0 0", "received 1 1 0 0"), lines("EVA-TT-1"));
		// Cancelled lines move their quantity from ordered to cancelled: 0 ordered, 2 and 1
		// cancelled.
		assertEquals(List.of("cancelled 0 0 2 0", "cancelled 0 0 1 0"), lines("EVA-TT-2"));
		// The other status becomes picking, and no confirmation is sent for it.
		assertEquals("picking 2 0 0 0", lines("EVA-TT-3").get(0));
		List<JsonNode> lSent = RoeTestSupport.evaRequestsSince(lSince);
		// The requests are sorted because their order is not relied on; the cancelled confirmation
		// carries CancelledQuantity 2 on its first line.
		assertEquals(List.of("/eva/orderconfirmation EVA-TT-1 0", "/eva/orderconfirmation EVA-TT-2 2"),
				lSent.stream().map(n -> n.get("path").asText() + " " + n.get("Reference").asText() + " "
						+ n.get("Lines").get(0).get("CancelledQuantity").asInt()).sorted().toList());

		status("status_002.xml", "status-completed.xml", "EVA-TT-1");
		lSince = RoeTestSupport.evaCount();
		ThimbleToysController.main(new String[0]);
		// The completed status gives both lines tracking id, carrier and date. The first line has
		// both units delivered, and the second keeps its 1 on back order.
		assertEquals(List.of("completed 3STT000123 PostNL 2 0 0 2 2026-12-19", "completed 3STT000123 PostNL 1 1 0 0 2026-12-19"), lines("EVA-TT-1"));
		lSent = RoeTestSupport.evaRequestsSince(lSince);
		assertEquals(1, lSent.size());
		assertEquals("/eva/shipment", lSent.get(0).get("path").asText());
		assertEquals("3STT000123", lSent.get(0).get("Shipments").get(0).get("Tracking").get("ID").asText());

		assertEquals(0, new File(RoeTestSupport.BASE + "thimbletoys/status/work").list().length);
		// The file with the other status is archived too, not left in the work folder.
		assertTrue(new File(RoeTestSupport.BASE + "thimbletoys/status/archive/status_004.xml").exists());
		assertEquals(0, new File(RoeTestSupport.BASE + "thimbletoys/order/work").list().length);
		assertTrue(new File(RoeTestSupport.BASE + "thimbletoys/order/archive/order_EVA-TT-2.xml").exists());
		// Orders from EVA are uploaded to the FTP folder as order_<reference>.xml.
		assertTrue(Files.readString(new File(FTP + "order_EVA-TT-3.xml").toPath()).contains("<ordernumber>EVA-TT-3</ordernumber>"));
		assertEquals(lCrlf, Files.readString(new File(FTP + "order_EVA-TT-4.xml").toPath()));
	}

	@Test
	void catalogAndStockFromFtp() throws Exception {
		new File(FTP).mkdirs();
		Files.writeString(new File(FTP + "datafeed_20261217.xml").toPath(), RoeTestSupport.resource("thimbletoys/datafeed.xml"));
		int lSince = RoeTestSupport.evaCount();
		RetrieveCatalogFromFtp.main(new String[0]);
		// The descriptions keep a tab and a backslash unchanged. TT-3 has no EAN and shows as null
		// here, while Techdata's empty EAN shows as an empty column.
		assertEquals(List.of("TT-1 8712345000011 Wooden train\tset 24.95 12 0", "TT-2 8712345000028 Puzzle 1000 \\ pieces 15.00 0 0",
				"TT-3 null Kite 11.50 0 1"), RoeTestSupport.catalog("Thimbletoys", "%"));
		List<JsonNode> lSent = RoeTestSupport.evaRequestsSince(lSince);
		assertEquals("/eva/catalog", lSent.get(0).get("path").asText());
		assertEquals("Wooden train\tset", lSent.get(0).get("Products").get(0).get("Description").asText());

		// The feed is rewritten under the same name with TT-1's stock changed from 12 to 4, the
		// only difference the stock run should pick up.
		Files.writeString(new File(FTP + "datafeed_20261217.xml").toPath(), RoeTestSupport.resource("thimbletoys/datafeed.xml").replace(">12<", ">4<"));
		lSince = RoeTestSupport.evaCount();
		RetrieveStockFromFtp.main(new String[0]);
		assertEquals("TT-1 8712345000011 Wooden train\tset 24.95 4 0", RoeTestSupport.catalog("Thimbletoys", "%").get(0));
		lSent = RoeTestSupport.evaRequestsSince(lSince);
		assertEquals("/eva/stock", lSent.get(0).get("path").asText());
		// The stock run sends /eva/stock with the new quantity, not a catalog request.
		assertEquals(4, lSent.get(0).get("Products").get(0).get("QuantityOnHand").asInt());
	}
}
