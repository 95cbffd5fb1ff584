/*
 * Moves a supplier file through an archive copy, a PostgreSQL COPY into a staging table and one or
 * two stored procedures, all under one transaction id from the wrapper. work runs the steps in
 * order and wraps any ApiException or IOException in a RuntimeException. readProducts and
 * validateProducts each borrow their own connection from the wrapper and return it in finally. The
 * setters must be called before execute: target and type pick the message type whose archivedir is
 * used, and the table and procedure names are spliced into the SQL.
 */
package nl.veltetra.roe.tasks;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XamWrapper;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.JdbcUtil;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * Loads a supplier's catalog or stock file into its temp table, applies it to the catalog with the
 * read procedure and validates it with the validate procedure, when one is set. The file is
 * archived under the transaction id and removed from its source directory.
 */
public class UpdateProductCatalog extends AbstractTask {

	private String iFilename = null;
	/**
	 * The defaults give a COPY in csv format, with a semicolon delimiter and no header row.
	 */
	private String iImportFormat = "csv";
	private String iDelimiter = ";";
	private boolean iSkipHeader = false;
	private String iType = null;
	private String iTarget = null;
	private String iTempTable = null;
	private String iReadProductsStoredProcedure = null;
	private String iValidateProductsStoredProcedure = null;
	private XamWrapper iXAM = new XamWrapper();

	public void setFilename(String pFilename) {
		iFilename = pFilename;
	}

	public void setImportFormat(String pImportFormat) {
		iImportFormat = pImportFormat;
	}

	public void setDelimiter(String pDelimiter) {
		iDelimiter = pDelimiter;
	}

	public void setSkipHeader(boolean pSkipHeader) {
		iSkipHeader = pSkipHeader;
	}

	public void setType(String pType) {
		iType = pType;
	}

	public void setTarget(String pTarget) {
		iTarget = pTarget;
	}

	public void setTempTable(String pTempTable) {
		iTempTable = pTempTable;
	}

	public void setReadProductsStoredProcedure(String pReadProductsStoredProcedure) {
		iReadProductsStoredProcedure = pReadProductsStoredProcedure;
	}

	public void setValidateProductsStoredProcedure(String pValidateProductsStoredProcedure) {
		iValidateProductsStoredProcedure = pValidateProductsStoredProcedure;
	}

	@Override
	public String getTaskDescription() {
		// With target "T" and type "stock" this reads "Update T stock in the catalog".
		return String.format("Update %s %s in the catalog", iTarget, iType);
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return UpdateProductCatalog.class;
	}

	@Override
	protected void work() {
		try {
			String lArchiveDir = iXAM.getMessageType(iTarget, iType).getString("archivedir");
			File lSourceFile = new File(iFilename);

			String lProcess = "Create transaction";
			PROCESS_LOGGER.start(lProcess, 1);
			// The transaction is named after the target and the source file's name, for example
			// "T-feed.csv".
			String lTrxId = iXAM.createTransaction(iTarget + "-" + lSourceFile.getName(), -2);
			PROCESS_LOGGER.complete(lProcess + ", Trx id: " + lTrxId, 1);

			lProcess = "Save file " + iFilename + " to archive folder " + lArchiveDir;
			PROCESS_LOGGER.start(lProcess, 1);
			// The archive copy is named after the transaction id and the import format, for
			// example id "77" with csv gives archivedir/77.csv. All later reading uses this copy,
			// not the source file.
			File lTargetFile = new File(lArchiveDir + File.separator + lTrxId + "." + iImportFormat);
			IOUtil.copy(lSourceFile, lTargetFile);
			PROCESS_LOGGER.complete(lProcess, 1);

			lProcess = "Read file " + lTargetFile.getAbsolutePath();
			PROCESS_LOGGER.start(lProcess, 1);
			readProducts(lTargetFile);
			PROCESS_LOGGER.complete(lProcess, 1);

			// Validation is skipped entirely when no validate procedure has been set.
			if (iValidateProductsStoredProcedure != null) {
				lProcess = "Validate records";
				PROCESS_LOGGER.start(lProcess, 1);
				validateProducts();
				PROCESS_LOGGER.complete(lProcess, 1);
			}

			// The source is deleted only after reading and validation have returned. A failed
			// delete is only logged, and the transaction is still committed. Any exception thrown
			// earlier leaves the source file in place and skips the commit.
			if (lSourceFile.delete()) {
				LOGGER.info("Source file {} deleted", lSourceFile.getAbsolutePath());
			} else {
				LOGGER.error("Source file {} NOT deleted", lSourceFile.getAbsolutePath());
			}

			iXAM.commitTransaction(lTrxId);
		} catch (ApiException | IOException e) {
			String lMsg = String.format("Process %s %s error", iTarget, iType);
			LOGGER.error(lMsg, e);
			throw new RuntimeException(lMsg, e);
		}
	}

	private void readProducts(File pFile) throws ApiException {
		Connection lConn = null;
		try (FileReader lReader = new FileReader(pFile)) {
			lConn = iXAM.getConnection();
			// Requires the connection handed out by the wrapper to be a PostgreSQL BaseConnection;
			// otherwise the cast fails.
			CopyManager lCopyManager = new CopyManager((BaseConnection) lConn);
			// The truncate runs first, so the staging table holds only this file's rows when the
			// read procedure runs.
			JdbcUtil.execute(lConn, "truncate " + iTempTable);
			// With table "t", csv, ";" and skipHeader false this builds COPY t FROM STDIN WITH
			// (FORMAT csv, DELIMITER ';', HEADER false).
			lCopyManager.copyIn(String.format("COPY %s FROM STDIN WITH (FORMAT %s, DELIMITER '%s', HEADER %s)",
					iTempTable, iImportFormat, iDelimiter, iSkipHeader), lReader);

			// The read procedure must return the columns updated_records and inserted_records,
			// which are logged.
			JdbcUtil.JdbcMap lResult = JdbcUtil.queryAsMap(lConn, "select * from " + iReadProductsStoredProcedure);
			LOGGER.info("Updated: {}, Inserted {}", lResult.getString("updated_records"), lResult.getString("inserted_records"));
			// The single commit comes after the procedure, on the same connection that ran the
			// truncate and the copy.
			lConn.commit();
		} catch (SQLException | IOException e) {
			LOGGER.error("could not read " + pFile.getAbsolutePath(), e);
			throw new ApiException("could not read " + pFile.getAbsolutePath(), e);
		} finally {
			iXAM.returnConnection(lConn);
		}
	}

	private void validateProducts() throws ApiException {
		Connection lConn = null;
		try {
			lConn = iXAM.getConnection();
			// The validate procedure must return the columns invalid_records and total_records.
			JdbcUtil.JdbcMap lResult = JdbcUtil.queryAsMap(lConn, "select * from " + iValidateProductsStoredProcedure);
			LOGGER.info("Records invalled: {} of {}", lResult.getString("invalid_records"), lResult.getString("total_records"));
			lConn.commit();
		} catch (SQLException e) {
			LOGGER.error("could not validate products", e);
			throw new ApiException("could not validate products", e);
		} finally {
			iXAM.returnConnection(lConn);
		}
	}
}
