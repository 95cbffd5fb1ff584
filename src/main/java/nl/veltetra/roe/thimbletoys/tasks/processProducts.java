/*
 * Loads a supplier catalog file into the database inside a tracked transaction. execute reads the
 * archive directory from the CATALOG message type and opens a transaction. It copies the source
 * file into the archive under the transaction id and bulk-loads that copy into a staging table
 * with PostgreSQL COPY. Database functions then merge and validate the staged rows. The source
 * file is deleted and the transaction committed only after every step succeeds. Otherwise the
 * error is logged and rethrown unchecked, leaving the source file in place.
 */
package nl.veltetra.roe.thimbletoys.tasks;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import nl.benp.exchanger.logging.ProcessLogManager;
import nl.benp.exchanger.task.AbstractTask;
import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XamWrapper;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.JdbcUtil;

import org.apache.logging.log4j.LogManager;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class processProducts extends AbstractTask {

	private String iFilename= null;
	private String iTrxId = null;
	private XamWrapper iXAM = new XamWrapper();
	private String iArchiveMap = null;

	@Override public void init( ) {
		initLog( );

		super.init( );

		LOGGER = LogManager.getLogger(processProducts.class);
		PROCESS_LOGGER = ProcessLogManager.getLogger(processProducts.class);
	}

	public void execute( ) {
		String lProcess = "";
		PROCESS_LOGGER.start(getTaskDescription( ));

		try {
			JdbcUtil.JdbcMap lCatalogMsg = iXAM.getMessageType("Thimbletoys", "CATALOG");

			// The archive directory comes from the message type record, not from task
			// configuration.
			iArchiveMap = lCatalogMsg.getString("archivedir");

			File lSourceFile = new File(getFilename( ));

			lProcess = "Create transaction";
			PROCESS_LOGGER.start(lProcess, 1);
			LOGGER.debug("transaction session: {}", "Thimbletoys" + "-" + lSourceFile.getName( ));
			// The transaction name joins the supplier label and the source file name; the returned
			// id also names the archive copy.
			iTrxId = iXAM.createTransaction("Thimbletoys-" + lSourceFile.getName( ), -2);
			PROCESS_LOGGER.complete(lProcess + ", Trx id: " + iTrxId, 1);

			lProcess = "Save file " + getFilename() + "to archive folder " + iArchiveMap;
			PROCESS_LOGGER.start(lProcess, 1);
			// Names the archive copy after the transaction id, e.g. id 42 gives
			// "<archivedir>/42.csv", so the original file name survives only in the transaction
			// name.
			File lTargetFile = new File(iArchiveMap + File.separator + iTrxId + ".csv");

			IOUtil.copy(lSourceFile, lTargetFile);

			PROCESS_LOGGER.complete(lProcess, 1);

			lProcess = "Santize and parse file " + lTargetFile.getAbsolutePath( );
			PROCESS_LOGGER.start(lProcess, 1);
			// Loads the archived copy rather than the source, so the data in the database matches
			// the file kept in the archive.
			readProducts(lTargetFile);
			PROCESS_LOGGER.complete(lProcess, 1);

			lProcess = "Validate records";
			PROCESS_LOGGER.start(lProcess, 1);
			validateProducts( );
			PROCESS_LOGGER.complete(lProcess, 1);

			// A failed delete is only logged; the transaction is still committed and the file may
			// be picked up again.
			if (lSourceFile.delete( )) LOGGER.info("Source file {} deleted", lSourceFile.getAbsolutePath( ));
			else LOGGER.error("Source file {} NOT deleted", lSourceFile.getAbsolutePath( ));
			iXAM.commitTransaction(iTrxId);
		} catch (ApiException | IOException e) {
			LOGGER.error("Process techdata product error", e);
			throw new RuntimeException("Process thimbletoys product error", e);
		}
		PROCESS_LOGGER.complete(getTaskDescription( ));
	}

	@Override public String getTaskDescription( ) { return "Process thimbletoys product file"; }
	public String getFilename( ) { return iFilename; }
	public void setFilename( String pFilename ) { iFilename = pFilename; }

	private void readProducts(File pFile) throws ApiException {
		Connection lConn = null;
		String lProcess = "Read file " + pFile.getAbsolutePath();
		PROCESS_LOGGER.start(lProcess, 2);
		// FileReader decodes with the JVM default charset, so the file must use that encoding to
		// load unchanged.
		try  (FileReader fileReader = new FileReader(pFile)){

			lConn = iXAM.getConnection();

			// The cast requires the pooled connection to be the PostgreSQL driver's own
			// connection; a wrapper would throw an uncaught ClassCastException.
			CopyManager copyManager = new CopyManager((BaseConnection) lConn);
			// Emptying the staging table first leaves only this file's rows for the merge
			// function.
			JdbcUtil.execute(lConn, "truncate roe_catalog_timbletoys");
			// In COPY text format each line is one row, fields are tab-separated in the table's
			// column order, backslash escapes apply and \N means null.
			copyManager.copyIn("COPY roe_catalog_timbletoys FROM STDIN WITH (FORMAT text, DELIMITER '\t')", fileReader);


			// The merge function returns a single row whose counts are only logged.
			JdbcUtil.JdbcMap lResult = JdbcUtil.queryAsMap(lConn, "select * from roe_catalog.thimbletoys_update_catalog()");
			LOGGER.info("Updated: {}, Inserted {}", lResult.getString("updated_records"), lResult.getString("inserted_records"));

			// One commit makes the truncate, load and merge permanent together; if any step
			// throws, no commit is issued here.
			lConn.commit();
		} catch (SQLException | IOException e){
				LOGGER.error("could not read thimbletoys products csv", e);
				throw new ApiException("could not read thimbletoys products csv", e);
		} finally {
			// The connection goes back to iXAM on success and on failure.
			if ( lConn != null ) iXAM.returnConnection(lConn);
		}
	}

	/**
	 * Runs on its own connection after the load has committed and only logs the invalid and total
	 * counts; no commit is issued here.
	 */
	private void validateProducts() throws ApiException {
		Connection lConn = null;
		try {
			lConn = iXAM.getConnection();

			JdbcUtil.JdbcMap lResult = JdbcUtil.queryAsMap(lConn, "select * from roe_catalog.thimbletoys_validate_catalog()");

			LOGGER.info("Records invalled: {} of {}", lResult.getString("invalid_records"), lResult.getString("total_records"));
		} catch (SQLException e){
			LOGGER.error("could not validate products", e);
			throw new ApiException("could not validate products", e);
		} finally {
			if ( lConn != null ) iXAM.returnConnection(lConn);
		}

	}


}
