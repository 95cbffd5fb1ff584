/*
 * End-to-end checks that post catalog, stock, price and workbook files to the running web
 * application. Each test reads back the catalog rows through RoeTestSupport.catalog and inspects
 * the JSON requests kept by the outbound stub. Every class shares the one JVM-wide set-up, so
 * catalog rows and kept requests from earlier tests stay in place. That is why each post call
 * looks only at requests kept after its own start.
 */
package nl.veltetra.roe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.fasterxml.jackson.databind.JsonNode;

import nl.veltetra.roe.api.amacom.tasks.SendOrder;
import stubs.AmacomStub;

/** Catalog and stock files POSTed to the API: staging table, roe_catalog, and what EVA received. */
class CatalogPipelinesTest {

	@BeforeAll
	static void setUp() throws Exception {
		RoeTestSupport.setUp();
	}

	/**
	 * The stub's request count is taken before the POST, so the returned list holds only the
	 * requests this call caused. It also asserts HTTP 200.
	 */
	private static List<JsonNode> post(String pPath, String pToken, String pType, String pBody) throws Exception {
		int lSince = RoeTestSupport.evaCount();
		assertEquals(200, RoeTestSupport.post(pPath, pToken, pType, pBody).statusCode());
		return RoeTestSupport.evaRequestsSince(lSince);
	}

	/** Dimass and JobaLeisure take the same semicolon CSV with a header. */
	private static void csvCatalogAndStock(String pPath, String pToken, String pIntName, String pSender) throws Exception {
		List<JsonNode> lSent = post(pPath + "/catalog", pToken, "text/csv",
				"nr;ean;brand;description;price;currency\nX-1;8712345000011;Acme;Garden chair;24.95;EUR\nX-2;8712345000028;Acme;Parasol;59.50;EUR\nX-3;;Acme;Cushion;18.00;EUR\n");
		// The row with an empty EAN is stored with ean null and is_incompleet 1. Stock starts at 0
		// for every row.
		assertEquals(List.of("X-1 8712345000011 Garden chair 24.95 0 0", "X-2 8712345000028 Parasol 59.50 0 0", "X-3 null Cushion 18.00 0 1"),
				RoeTestSupport.catalog(pIntName, "%"));
		assertEquals(1, lSent.size());
		assertEquals("/eva/catalog", lSent.get(0).get("path").asText());
		assertEquals(pSender, lSent.get(0).get("Sender").asText());
		// Only the two complete rows are sent. Products index 1 is X-2, whose 59.50 arrives as the
		// double 59.5.
		assertEquals(2, lSent.get(0).get("Products").size());
		assertEquals(59.5, lSent.get(0).get("Products").get(1).get("PurchasePrice").asDouble());

		// X-9 is not in the catalog. The row count stays 3 after the stock update, so the stock
		// file adds no rows.
		lSent = post(pPath + "/stock", pToken, "text/csv", "nr;stock\nX-1;12\nX-2;4\nX-9;7\n");
		// X-2's stock goes from 0 to 4, while its price and EAN keep their catalog values.
		assertEquals("X-2 8712345000028 Parasol 59.50 4 0", RoeTestSupport.catalog(pIntName, "%").get(1));
		assertEquals(3, RoeTestSupport.catalog(pIntName, "%").size());
		assertEquals("/eva/stock", lSent.get(0).get("path").asText());
		assertEquals(pSender, lSent.get(0).get("Sender").asText());
		assertEquals(12, lSent.get(0).get("Products").get(0).get("QuantityOnHand").asInt());
	}

	@Test
	void dimass() throws Exception {
		csvCatalogAndStock("/dimass", "dimass-key", "Dimass", "Dimass");
	}

	@Test
	void jobaLeisure() throws Exception {
		csvCatalogAndStock("/jobaleisure", "jobaleisure-key", "JobaLeisure", "Joba Leisure");
	}

	@Test
	void vepaBins() throws Exception {
		// The first article's description holds a semicolon and quotes, checking that it arrives
		// unchanged in the catalog and in the sent JSON. The second article has no currency
		// element.
		String lFeed = "<ARTIKELEN><ARTIKEL><ART_NUMMER>VB-10</ART_NUMMER><ART_EANCODE>8719999000010</ART_EANCODE><ART_MERK>Vepa</ART_MERK>"
				+ "<ART_OMSCHRIJVING>Bin 60L; \"grey\"</ART_OMSCHRIJVING><ART_INKOOPPRIJS>89.00</ART_INKOOPPRIJS><ART_VALUTA>EUR</ART_VALUTA><ART_VOORRAAD>14</ART_VOORRAAD></ARTIKEL>"
				+ "<ARTIKEL><ART_NUMMER>VB-20</ART_NUMMER><ART_EANCODE>8719999000027</ART_EANCODE><ART_MERK>Vepa</ART_MERK>"
				+ "<ART_OMSCHRIJVING>Bin 120L</ART_OMSCHRIJVING><ART_INKOOPPRIJS>129.50</ART_INKOOPPRIJS><ART_VOORRAAD>2</ART_VOORRAAD></ARTIKEL></ARTIKELEN>";
		List<JsonNode> lSent = post("/vepabins/catalog", "vepabins-key", "application/xml", lFeed);
		assertEquals(List.of("VB-10 8719999000010 Bin 60L; \"grey\" 89.00 14 0", "VB-20 8719999000027 Bin 120L 129.50 2 0"), RoeTestSupport.catalog("VepaBins", "%"));
		assertEquals("Bin 60L; \"grey\"", lSent.get(0).get("Products").get(0).get("Description").asText());
		assertEquals("EUR", lSent.get(0).get("Products").get(1).get("CurrencyCode").asText());

		// Replacing ">14<" with ">9<" changes only VB-10's stock element, so its QuantityOnHand
		// goes from 14 to 9.
		lSent = post("/vepabins/stock", "vepabins-key", "application/xml", lFeed.replace(">14<", ">9<"));
		assertEquals(9, lSent.get(0).get("Products").get(0).get("QuantityOnHand").asInt());
		assertEquals("/eva/stock", lSent.get(0).get("path").asText());
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void amacom() throws Exception {
		List<JsonNode> lSent = post("/amacom/catalog", "amacom-key", "application/json", "{}");
		// four products over two pages; the one without EAN is incomplete and not sent
		assertEquals(List.of("1001 8711111000017 Hue bulb E27 19.95 0 0", "1002 8711111000024 Hue bridge \"v2\" 49.5 0 0",
				"1003 8711111000031 Mouse M185; grey 14.0 0 0", "1004  Keyboard K120 12.0 0 1"), RoeTestSupport.catalog("Amacom", "%"));
		// The row for 1004 has an empty EAN and is_incompleet 1, so three of the four products are
		// sent.
		assertEquals(3, lSent.get(0).get("Products").size());

		lSent = post("/amacom/stock", "amacom-key", "application/json", "{}");
		assertEquals("1001 8711111000017 Hue bulb E27 19.95 25 0", RoeTestSupport.catalog("Amacom", "%").get(0));
		assertEquals(3, lSent.get(0).get("Products").get(1).get("QuantityOnHand").asInt());
	}

	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void amacomUnreachable() throws Exception {
		// The system property points the supplier API at port 1, so both the catalog request and
		// SendOrder fail. It is cleared in finally, so later tests see the default URL again.
		System.setProperty("amacom.api.url", "http://127.0.0.1:1/customer/v3");
		try {
			assertEquals(500, RoeTestSupport.post("/amacom/catalog", "amacom-key", "application/json", "{}").statusCode());
			File lOrder = File.createTempFile("order_", ".json");
			Files.writeString(lOrder.toPath(), "{\"reference\":\"EVA-43\",\"products\":[]}");
			assertThrows(RuntimeException.class, () -> SendOrder.main(new String[] {"-fileName", lOrder.getAbsolutePath()}));
		} finally {
			System.clearProperty("amacom.api.url");
		}
	}

	@Test
	void amacomSendOrder() throws Exception {
		File lOrder = File.createTempFile("order_", ".json");
		Files.writeString(lOrder.toPath(), "{\"reference\":\"EVA-42\",\"type\":\"dropshipment\",\"products\":[{\"product_id\":\"1001\",\"amount\":2}]}");
		// the date header stays an HTTP date on a machine with Dutch day and month names
		Locale lLocale = Locale.getDefault();
		Locale.setDefault(new Locale("nl", "NL"));
		try {
			SendOrder.main(new String[] {"-fileName", lOrder.getAbsolutePath()});
		} finally {
			// The previous default locale is restored even if the send throws, so later tests run
			// with the machine's locale.
			Locale.setDefault(lLocale);
		}
		// The stub appends each received order, so the last entry is the one this test just sent.
		JsonNode lReceived = AmacomStub.ORDERS.get(AmacomStub.ORDERS.size() - 1);
		assertEquals("EVA-42", lReceived.get("reference").asText());
		assertEquals(2, lReceived.get("products").get(0).get("amount").asInt());
	}

	@Test
	void techdataPrices() throws Exception {
		// Seeds two catalog rows, TD-1 and TD-2, for the same supplier through unnest, each with
		// price 1 and stock 3. The price file then only changes the price.
		RoeTestSupport.update("insert into roe_catalog (leverancier_id, backend_id, ean, description, purchase_price, in_stock) "
				+ "select instance_id, b, '8710000000001', 'Laptop', 1, 3 from bp_leverancier, unnest(array['TD-1', 'TD-2']) b where int_name = 'Techdata'");
		List<JsonNode> lSent = post("/techdata/prices", "techdata-key", "text/csv", "ItemID\tPrice\nTD-1\t15.50\nTD-2\t220.00\n");
		// The LIKE pattern "TD-_" matches "TD-" plus exactly one character, so it selects only the
		// two seeded rows.
		assertEquals(List.of("TD-1 8710000000001 Laptop 15.50 3 0", "TD-2 8710000000001 Laptop 220.00 3 0"), RoeTestSupport.catalog("Techdata", "TD-_"));
		assertEquals("Tech Data", lSent.get(0).get("Sender").asText());
		// Brand was never set on the seeded rows, so the serialized product must carry
		// "Brand":null.
		assertTrue(lSent.get(0).get("Products").toString().contains("{\"BackendID\":\"TD-2\",\"Barcode\":\"8710000000001\",\"Brand\":null,\"Description\":\"Laptop\",\"PurchasePrice\":220.0"));
	}

	@Test
	void cynaxStockWorkbook() throws Exception {
		// Builds a two-sheet workbook in memory, each sheet holding one row of an id and a number.
		ByteArrayOutputStream lBytes = new ByteArrayOutputStream();
		try (XSSFWorkbook lWorkbook = new XSSFWorkbook()) {
			XSSFSheet lSales = lWorkbook.createSheet("sales");
			lSales.createRow(0).createCell(0).setCellValue("CX-1");
			lSales.getRow(0).createCell(1).setCellValue(3);
			XSSFSheet lStock = lWorkbook.createSheet("stock");
			lStock.createRow(0).createCell(0).setCellValue("CX-1");
			lStock.getRow(0).createCell(1).setCellValue(40);
			lWorkbook.write(lBytes);
		}
		assertEquals(200, RoeTestSupport.post("/cynax/stock", "cynax-key", "text/csv", lBytes.toByteArray()).statusCode());
		// One upload is expected to leave exactly one "-stock.csv" file in the archive, with a
		// "-sales.csv" sibling under the same prefix.
		File[] lCsvs = new File(RoeTestSupport.BASE + "cynax/stock/archive").listFiles((d, n) -> n.endsWith("-stock.csv"));
		assertEquals(1, lCsvs.length);
		// The numeric cell 40 must be written as 40, not 40.0, next to the quoted id.
		assertTrue(Files.readString(lCsvs[0].toPath()).contains("\"CX-1\",40"), Files.readString(lCsvs[0].toPath()));
		String lSalesCsv = lCsvs[0].getAbsolutePath().replace("-stock.csv", "-sales.csv");
		assertTrue(Files.readString(new File(lSalesCsv).toPath()).contains("\"CX-1\",3"));
		// a zip that is no workbook
		lBytes.reset();
		try (ZipOutputStream lZip = new ZipOutputStream(lBytes)) {
			lZip.putNextEntry(new ZipEntry("stock.csv"));
			lZip.write("CX-1;3".getBytes());
		}
		// A zip that holds a plain entry rather than a workbook makes the endpoint answer 500.
		assertEquals(500, RoeTestSupport.post("/cynax/stock", "cynax-key", "text/csv", lBytes.toByteArray()).statusCode());
	}
}
