/*
 * Runs the Techdata batch programs' main methods against folders under BASE and the FTP server
 * held in RoeTestSupport. It then checks order lines in the database, the requests recorded as
 * sent to EVA, and where files end up. For the controller, orders are posted over HTTP and XMLGate
 * replies are queued as files before each run. For the catalog and stock programs, files are
 * placed in the FTP folder. evaCount is read before each run, so evaRequestsSince sees only the
 * requests of that run.
 */
package nl.veltetra.roe.techdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import nl.veltetra.roe.RoeTestSupport;
import nl.veltetra.roe.techdata.pipelines.RetrieveCatalogFromFtp;
import nl.veltetra.roe.techdata.pipelines.RetrieveInvoices;
import nl.veltetra.roe.techdata.pipelines.RetrieveStockFromFtp;
import nl.veltetra.roe.techdata.pipelines.TechdataController;

/** The Techdata programs against the XMLGate stand-in, the FTP server and the EVA stand-in. */
class TechdataProgramsTest {

	/**
	 * One subfolder per message kind ("order response", "dispatch advice", "invoice"), plus
	 * "inbound", where the controller's outgoing orders appear.
	 */
	private static final String GATE = RoeTestSupport.BASE + "stubs/xmlgate/";
	/**
	 * Files placed here are what the catalog and stock programs fetch; after a normal run the
	 * folder is expected to be empty.
	 */
	private static final String FTP = RoeTestSupport.BASE + "stubs/ftp/techdata/";

	@BeforeAll
	static void setUp() throws Exception {
		RoeTestSupport.setUp();
	}

	/**
	 * Posts eva-order.json as a TechData order under the given reference and expects 200.
	 */
	private static void order(String pReference) throws Exception {
		String lOrder = RoeTestSupport.resource("eva-order.json").replace("EVA-1001", pReference)
				.replace("\"Target\":\"Dimass\"", "\"Target\":\"TechData\"");
		assertEquals(200, RoeTestSupport.post("/eva/order", "eva-key", "application/json", lOrder).statusCode());
	}

	/** Queues a message of the resources for the XMLGate stand-in, with REF1 and REF2 filled in. */
	private static void queue(String pMode, String pResource, String pRef1, String pRef2) throws Exception {
		// The subfolder may not exist yet. The file keeps the resource's name, so queuing the same
		// resource twice replaces the first copy.
		new File(GATE + pMode).mkdirs();
		Files.writeString(new File(GATE + pMode, pResource).toPath(),
				RoeTestSupport.resource("techdata/" + pResource).replace("REF1", pRef1).replace("REF2", pRef2));
	}

	/**
	 * Returns state, tracking id, ordered, back-order and delivered quantities, unit cost and
	 * delivery date joined by spaces. concat_ws skips nulls, so a missing tracking id leaves no
	 * gap, as in "Not blocked 2 1 1 24.50 2026-12-21"; get(0) throws if the line is missing.
	 */
	private static String line(String pReference, String pLine) throws Exception {
		return RoeTestSupport.query("select concat_ws(' ', o.order_state, o.tracking_id, l.quantity_ordered, l.back_order_quantity, "
				+ "l.delivered_quantity, l.unit_cost, l.delivery_date) v from bp_order_line_vw l join bp_order_vw o on o.instance_id = l.parent_id "
				+ "where o.reference = ? and l.reference = ?", pReference, pLine).get(0).get("v").toString();
	}

	@Test
	void controller() throws Exception {
		order("EVA-TD-1");
		order("EVA-TD-2");
		queue("order response", "ordrsp-1.xml", "EVA-TD-1", "EVA-TD-2");
		queue("order response", "ordrsp-2.xml", "EVA-TD-1", "EVA-TD-2");
		// Taken after queuing and before the run, so only this run's EVA requests are counted.
		int lSince = RoeTestSupport.evaCount();

		// A single run both sends the two pending orders and reads the two queued responses.
		TechdataController.main(new String[0]);

		// only the "Not blocked" response is confirmed to EVA; both are applied
		assertEquals("Not blocked 2 1 1 24.50 2026-12-21", line("EVA-TD-1", "L1"));
		// The blocked order keeps all 2 on back order with 0 delivered and a later delivery date.
		assertEquals("Blocked 2 2 0 24.50 2027-01-05", line("EVA-TD-2", "L1"));
		List<JsonNode> lSent = RoeTestSupport.evaRequestsSince(lSince);
		assertEquals(1, lSent.size());
		assertEquals("/eva/orderconfirmation", lSent.get(0).get("path").asText());
		assertEquals("EVA-TD-1", lSent.get(0).get("Reference").asText());
		assertEquals(58.0, lSent.get(0).get("Lines").get(1).get("UnitPrice").asDouble());

		// the order files went to XMLGate, their receipts and the files to the archive
		String lArchive = RoeTestSupport.BASE + "techdata/order/archive/";
		// Each order file sent leaves the work folder for the archive, beside the receipt saved as
		// response_order_<reference>.xml.
		assertEquals(0, new File(RoeTestSupport.BASE + "techdata/order/work").list().length);
		assertTrue(new File(lArchive + "order_EVA-TD-1.xml").exists());
		assertTrue(Files.readString(new File(lArchive + "response_order_EVA-TD-2.xml").toPath()).contains("<Status>Received</Status>"));
		// Two orders were sent, so two files appear, named from 1.xml.
		assertEquals(2, new File(GATE + "inbound").list().length);
		assertTrue(Files.readString(new File(GATE + "inbound/1.xml").toPath()).contains("AuthCode=\"techdata-authcode\""));
		// Processed responses are taken out of the queue folder.
		assertEquals(0, new File(GATE + "order response").list().length);

		queue("dispatch advice", "desadv-1.xml", "EVA-TD-1", "EVA-TD-2");
		queue("dispatch advice", "desadv-2.xml", "EVA-TD-1", "EVA-TD-2");
		lSince = RoeTestSupport.evaCount();
		TechdataController.main(new String[0]);
		// After the dispatch advice both lines are shipped with a tracking id and all 2 delivered,
		// while back order and delivery date stay as the response set them.
		assertEquals("shipped TD-TRACK-1 2 1 2 24.50 2026-12-21", line("EVA-TD-1", "L1"));
		assertEquals("shipped TD-TRACK-2 2 2 2 24.50 2027-01-05", line("EVA-TD-2", "L1"));
		lSent = RoeTestSupport.evaRequestsSince(lSince);
		// One request is sent per advice, and the second is the shipment for EVA-TD-2.
		assertEquals(2, lSent.size());
		assertEquals("/eva/shipment", lSent.get(1).get("path").asText());
		assertEquals("TD-TRACK-2", lSent.get(1).get("Shipments").get(0).get("Tracking").get("ID").asText());
	}

	@Test
	void invoices() throws Exception {
		// This invoice uses only REF1; REF2 becomes an empty string.
		queue("invoice", "invoic.xml", "EVA-TD-9", "");
		int lSince = RoeTestSupport.evaCount();
		RetrieveInvoices.main(new String[0]);
		Map<String, Object> lInvoice = RoeTestSupport.query("select * from bp_invoice_vw where invoice_number = 'TDI-EVA-TD-9'").get(0);
		// Reference, currency, total charge and total discount are joined with spaces, so 6 and
		// 0.50 show as the view renders them.
		assertEquals("EVA-TD-9 EUR 6 0.50", lInvoice.get("reference") + " " + lInvoice.get("currency") + " "
				+ lInvoice.get("total_charge") + " " + lInvoice.get("total_discount"));
		List<JsonNode> lSent = RoeTestSupport.evaRequestsSince(lSince);
		assertEquals("/eva/invoice", lSent.get(0).get("path").asText());
		assertEquals(2, lSent.get(0).get("Charges").size());
		// The tax rate reaches EVA as 1.21, not 21.
		assertEquals(1.21, lSent.get(0).get("Lines").get(0).get("TaxRate").asDouble());
		assertEquals(136.73, lSent.get(0).get("Totals").get("InvoiceAmount").asDouble());
	}

	@Test
	void catalogAndStockFromFtp() throws Exception {
		new File(FTP).mkdirs();
		// Tab-separated columns: item id, EAN, brand, description, price and currency; TD-300 has
		// an empty EAN.
		try (ZipOutputStream lZip = new ZipOutputStream(new FileOutputStream(FTP + "TechData_20261217.zip"))) {
			lZip.putNextEntry(new ZipEntry("TechData_products.txt"));
			lZip.write("TD-100\t5012345000011\tHP\tLaptop 14\"\t499.00\tEUR\nTD-200\t5012345000028\tLenovo\tDock\t129.00\tEUR\nTD-300\t\tLenovo\tCable\t19.00\tEUR\n".getBytes());
		}
		// The price file has a header row and overrides the zip prices: TD-100 499.00 becomes
		// 479.00 and TD-200 129.00 becomes 125.50. TD-300 is not listed and keeps 19.00.
		Files.writeString(new File(FTP + "prices_20261217.txt").toPath(), "ItemID\tPrice\nTD-100\t479.00\nTD-200\t125.50\n");
		int lSince = RoeTestSupport.evaCount();
		RetrieveCatalogFromFtp.main(new String[0]);
		// The pattern TD-_00 picks TD-100, TD-200 and TD-300 but not TD-400 added later. The last
		// column is 1 only for TD-300, the row without an EAN.
		assertEquals(List.of("TD-100 5012345000011 Laptop 14\" 479.00 0 0", "TD-200 5012345000028 Dock 125.50 0 0", "TD-300  Cable 19.00 0 1"),
				RoeTestSupport.catalog("Techdata", "TD-_00"));
		List<JsonNode> lSent = RoeTestSupport.evaRequestsSince(lSince);
		assertEquals("/eva/catalog", lSent.get(0).get("path").asText());
		assertEquals(479.0, lSent.get(0).get("Products").get(0).get("PurchasePrice").asDouble());
		// Both fetched files are gone from the server, and the zip itself is archived.
		assertEquals(0, new File(FTP).list().length);
		assertEquals(0, new File(RoeTestSupport.BASE + "techdata/catalog/work").list().length);
		assertTrue(new File(RoeTestSupport.BASE + "techdata/catalog/archive/TechData_20261217.zip").exists());

		// an archive that holds a folder
		try (ZipOutputStream lZip = new ZipOutputStream(new FileOutputStream(FTP + "TechData_20261218.zip"))) {
			// A folder entry and a nested file come before the products file; only TD-400 from the
			// top-level products file reaches the catalog.
			lZip.putNextEntry(new ZipEntry("docs/"));
			lZip.putNextEntry(new ZipEntry("docs/readme.txt"));
			lZip.write("Tech Data".getBytes());
			lZip.putNextEntry(new ZipEntry("TechData_products.txt"));
			lZip.write("TD-400\t5012345000035\tHP\tMouse\t9.00\tEUR\n".getBytes());
		}
		RetrieveCatalogFromFtp.main(new String[0]);
		assertEquals(List.of("TD-400 5012345000035 Mouse 9.00 0 0"), RoeTestSupport.catalog("Techdata", "TD-400"));

		// Two stock files for one day are applied in turn, so TD-200 ends at 3 from the second
		// file rather than 0 from the first.
		Files.writeString(new File(FTP + "stock_20261217_1.txt").toPath(), "TD-100\t7\nTD-200\t0\n");
		Files.writeString(new File(FTP + "stock_20261217_2.txt").toPath(), "TD-200\t3\n");
		lSince = RoeTestSupport.evaCount();
		RetrieveStockFromFtp.main(new String[0]);
		assertEquals("TD-200 5012345000028 Dock 125.50 3 0", RoeTestSupport.catalog("Techdata", "TD-_00").get(1));
		lSent = RoeTestSupport.evaRequestsSince(lSince);
		assertEquals(2, lSent.size());
		assertEquals(3, lSent.get(1).get("Products").get(1).get("QuantityOnHand").asInt());
		// The downloaded stock file does not stay in the work folder.
		assertFalse(new File(RoeTestSupport.BASE + "techdata/stock/work/stock_20261217_1.txt").exists());

		// a server that refuses to delete: every file is still downloaded and applied
		UserManager lUsers = ((DefaultFtpServer) RoeTestSupport.FTP_SERVER).getServerContext().getUserManager();
		// A copy of the techdata user without WritePermission is saved, so deletes on the server
		// fail for this run.
		BaseUser lUser = new BaseUser(lUsers.getUserByName("techdata"));
		List<Authority> lAuthorities = lUser.getAuthorities();
		lUser.setAuthorities(lAuthorities.stream().filter(a -> !(a instanceof WritePermission)).toList());
		lUsers.save(lUser);
		Files.writeString(new File(FTP + "stock_20261218_1.txt").toPath(), "TD-100\t6\n");
		Files.writeString(new File(FTP + "stock_20261218_2.txt").toPath(), "TD-200\t2\n");
		try {
			lSince = RoeTestSupport.evaCount();
			RetrieveStockFromFtp.main(new String[0]);
		} finally {
			// Restored in finally so later runs can delete again even when main throws.
			lUser.setAuthorities(lAuthorities);
			lUsers.save(lUser);
		}
		// Both files were still fetched and applied: two EVA requests, and TD-200 takes 2 from the
		// later file.
		assertEquals(2, RoeTestSupport.evaRequestsSince(lSince).size());
		assertEquals("TD-200 5012345000028 Dock 125.50 2 0", RoeTestSupport.catalog("Techdata", "TD-_00").get(1));
	}
}
