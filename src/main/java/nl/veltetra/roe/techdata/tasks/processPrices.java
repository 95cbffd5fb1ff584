/*
 * Loads a tab-separated techdata prices file into the database inside an XAM transaction. execute
 * reads the archive directory from the TECHDATA_PRICES message type, opens a transaction named
 * after the file and copies the file into the archive under the transaction id. readPrices then
 * bulk-loads that archived copy into a staging table and runs the database function that applies
 * the prices. The source file is deleted only after the load succeeds, and the transaction is
 * committed last. setFilename must be called before execute, because the path is read from
 * iFilename.
 */
package nl.veltetra.roe.techdata.tasks;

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

public class processPrices extends AbstractTask {
    private String iFilename = null;
    /**
     * Id returned by createTransaction; it names the archived copy and is later passed to
     * commitTransaction.
     */
    private String iTrxId = null;
    private XamWrapper iXAM = new XamWrapper();
    /**
     * Archive directory, read from the message-type config at the start of each execute run.
     */
    private String iArchiveMap = null;
    
	
	@Override
	public void init() {
	    // Log setup runs before the base initialisation, and the class loggers are assigned after
	    // it.
	    initLog();
	    super.init();
        LOGGER = LogManager.getLogger(processPrices.class);
        PROCESS_LOGGER = ProcessLogManager.getLogger(processPrices.class);
	}

	public void execute() {
        try {
            JdbcUtil.JdbcMap lPricesMsgType = iXAM.getMessageType("TECHDATA_PRICES");
            iArchiveMap = lPricesMsgType.getString("archivedir");
        } catch (ApiException e) {
            LOGGER.error("Could not get techdata prices config", e);
            throw new RuntimeException("Could not get techdata catalog config", e);
        } 
        
        // start
        String lProcess = "";
    	PROCESS_LOGGER.start(getTaskDescription());
    	
    	// move to archive
        try {
            File lSourceFile = new File(getFilename());

            // open transaction
            lProcess = "Create transaction";
            PROCESS_LOGGER.start(lProcess, 1);
            LOGGER.debug("transaction session: {}", "Techdata-" + (lSourceFile.getName()));
            // The transaction is named "Techdata-" plus the bare file name, e.g.
            // "Techdata-prices.txt" for /in/prices.txt.
            iTrxId = iXAM.createTransaction("Techdata-" + (lSourceFile.getName()), -2);
            PROCESS_LOGGER.complete(lProcess + ", Trx id: " + iTrxId, 1);

            // save file in the transaction
            lProcess = "Save file " + getFilename() + "to archive folder " + iArchiveMap;
            PROCESS_LOGGER.start(lProcess, 1);
            // The archived copy is named after the transaction id, e.g. id 42 gives
            // <archivedir>/42.csv, and every later step reads this copy rather than the source.
            File lTargetFile = new File(iArchiveMap + File.separator + iTrxId + ".csv");
            IOUtil.copy(lSourceFile, lTargetFile);
            PROCESS_LOGGER.complete(lProcess, 1);
      
            // read/clean/write prices
            lProcess = "Santize and parse file " + lTargetFile.getAbsolutePath();
            PROCESS_LOGGER.start(lProcess, 1);
            this.readPrices(lTargetFile);
            PROCESS_LOGGER.complete(lProcess, 1);
            
            // Validate the prices here?
            PROCESS_LOGGER.skip("Validate");
            
            // delete from the source directroy
            if (lSourceFile.delete()) {
                LOGGER.info("Source file {} deleted", lSourceFile.getAbsolutePath());
            } else {
                // A failed delete is only logged; the XAM transaction below is still committed.
                LOGGER.error("Source file {} NOT deleted", lSourceFile.getAbsolutePath());
            }   
                        
            // commit the transaction
            iXAM.commitTransaction(iTrxId);
        } catch (ApiException | IOException e) {
            // Any failure up to here skips the delete and the commit, so the source file stays in
            // place and the task ends with a RuntimeException.
            LOGGER.error("Process techdata product error", e);
            throw new RuntimeException("Process techdata product error", e);
        }   	
                
        // end
    	PROCESS_LOGGER.complete(getTaskDescription());	
	}


	@Override
	public String getTaskDescription() {
		return "Process techdata prices file";
	}

	/**
	 * Read the prices
	 */
    private void readPrices(File pFile) throws ApiException {
             
        // Declared outside the try so the finally clause can return it through returnConnection,
        // but only if it was obtained.
        Connection lConn = null;
        
        // read file
        String lProcess = "Read file " + pFile.getAbsolutePath();
        PROCESS_LOGGER.start(lProcess, 2);
                
        // The reader is closed by try-with-resources even when COPY fails; the connection is
        // handled separately in finally.
        try (FileReader fileReader = new FileReader(pFile)) {
            
            // setup copy manager
            lConn = iXAM.getConnection();
            // CopyManager needs the PostgreSQL driver's own connection class, so the connection
            // from iXAM must be a BaseConnection.
            CopyManager copyManager = new CopyManager((BaseConnection) lConn);
            
            // Discard first line(header)
            int lChar = fileReader.read();
            // The header is consumed one character at a time from the same reader that COPY later
            // reads, so COPY starts at the second line; for "sku\tprice\nA1\t9.99\n" the loop eats
            // "sku\tprice\n" and COPY sees only the A1 row. On an empty file the loop ends at once
            // on -1.
            String lDiscarded = String.valueOf((char) lChar);
            
            while (lChar != -1 && lChar != '\n') {
                lChar = fileReader.read();
                lDiscarded += (char) lChar;
            }
            
            LOGGER.debug("Discarded line: {}", lDiscarded);
            
            // The staging table is emptied first so it holds only this file's rows when the update
            // function runs.
            JdbcUtil.execute(lConn, "truncate roe_catalog_techdata_prices");
            // Text-format COPY takes one row per line, with tab-separated columns in table column
            // order; a malformed row fails the whole copy with an SQLException.
            copyManager.copyIn("COPY roe_catalog_techdata_prices FROM STDIN WITH (FORMAT text, DELIMITER '\t')", fileReader);
            // The update function is expected to return one row with updated_records and
            // inserted_records; these counts are only logged.
            JdbcUtil.JdbcMap lResult = JdbcUtil.queryAsMap(lConn, "select * from roe_catalog.techdata_update_price()");
            LOGGER.info("Updated: {}, Inserted {}", lResult.getString("updated_records"), lResult.getString("inserted_records"));
            // Truncate, copy and update all ran on this one connection before this commit, which
            // is separate from the XAM transaction committed in execute.
            lConn.commit();
        } catch (SQLException | IOException e) {
            LOGGER.error("could not read techdata prices csv", e);
            // SQL and IO failures are wrapped so execute handles them in its ApiException branch.
            throw new ApiException("could not read techdata prices csv", e);
        } finally {
            if (lConn != null) {
                iXAM.returnConnection(lConn);
            }
        }
    }


	public String getFilename() {
		return iFilename;
	}

	public void setFilename(String pFilename) {
		this.iFilename = pFilename;
	}
}
