/*
 * Runs CheckConfig.main with System.out captured and checks its report for each message type. The
 * report gives the supplier and description, the workdir and archdir with whether each exists, and
 * the pipeline class with its description, its load error or a note that none is set. Two
 * temporary Cynax rows cover a missing workdir with an unloadable class and an empty pipeline.
 */
package nl.veltetra.roe.api;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import nl.veltetra.roe.RoeTestSupport;

class CheckConfigTest {

	@BeforeAll
	static void setUp() throws Exception {
		RoeTestSupport.setUp();
	}

	@Test
	void listsEveryMessageType() throws Exception {
		// Both rows copy parent_id and msg_type from CYNAX_STOCK. CYNAX_X gets /no/such/dir and
		// no.such.Pipeline; CYNAX_Y keeps the stock workdir and archivedir with an empty pipeline
		// string.
		RoeTestSupport.update("insert into bp_msg_type (parent_id, msg_code, msg_type, send_recv, description, workdir, archivedir, pipeline) "
				+ "select parent_id, 'CYNAX_X', msg_type, 2, 'Broken', '/no/such/dir', archivedir, 'no.such.Pipeline' from bp_msg_type where msg_code = 'CYNAX_STOCK' union all "
				+ "select parent_id, 'CYNAX_Y', msg_type, 2, 'Empty', workdir, archivedir, '' from bp_msg_type where msg_code = 'CYNAX_STOCK'");
		PrintStream lOut = System.out;
		ByteArrayOutputStream lBuffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(lBuffer));
		try {
			CheckConfig.main(new String[0]);
		} finally {
			System.setOut(lOut);
			// The cleanup sits in finally, so the rows are gone even when main throws.
			RoeTestSupport.update("delete from bp_msg_type where msg_code in ('CYNAX_X', 'CYNAX_Y')");
		}
		String lText = lBuffer.toString();
		// The expected text joins lines with \n, so these checks need the report to use LF line
		// ends.
		assertTrue(lText.contains("Dimass - Dimass catalog\n- workdir: " + RoeTestSupport.BASE + "dimass/catalog/work/ -> exists: true"), lText);
		assertTrue(lText.contains("- Pipeline: nl.veltetra.roe.eva.pipelines.ProcessOrder -> Process order from EVA"), lText);
		assertTrue(lText.contains("Cynax - Broken\n- workdir: /no/such/dir -> exists: false"), lText);
		assertTrue(lText.contains("- Pipeline error: no.such.Pipeline -> java.lang.ClassNotFoundException"), lText);
		assertTrue(lText.contains("Cynax - Empty\n- workdir: " + RoeTestSupport.BASE + "cynax/stock/work/ -> exists: true\n- archdir: "
				+ RoeTestSupport.BASE + "cynax/stock/archive/ -> exists: true\n- No pipeline definition in DB"), lText);
	}
}
