/*
 * Loads a tab-separated techdata stock file into an hourly staging table and applies it through
 * the stock update function, inside an XAM transaction. work reads the archive directory from the
 * TECHDATA_STOCK message type, opens a transaction named after the file, archives a copy under the
 * transaction id and hands that copy to readStock. Validation is only logged as skipped. Once the
 * load succeeds, the source file is deleted and the transaction is committed. setFilename must be
 * called before work runs.
 */
package nl.veltetra.roe.techdata.tasks;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XamWrapper;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.JdbcUtil;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class processStock extends AbstractTask {
    
    private String iFilename = null;
    /**
     * Id returned by createTransaction; it names the archived copy and is passed to
     * commitTransaction.
     */
    private String iTrxId = null;
    private XamWrapper iXAM = new XamWrapper();
    /**
     * Archive directory, read from the TECHDATA_STOCK config at the start of each work run.
     */
    private String iArchiveMap = null;
    
    /**     
     * File to process
     * @return filname
     */
    public String getFilename() {
        return iFilename;
    }

    /**
     * set the filename for processing
     * @param pFilename filename to process
     */
    public void setFilename(String pFilename) {
        this.iFilename = pFilename;
    }
    
	@Override
	public String getTaskDescription() {
		return "Process techdata stock file";
	}

    @Override
    protected Class<? extends AbstractTask> getImplementingClass() {
        return processStock.class;
    }

    @Override
    protected void work() {
        
        try {
             JdbcUtil.JdbcMap lStockMsgType = iXAM.getMessageType("TECHDATA_STOCK");
             iArchiveMap = lStockMsgType.getString("archivedir");
        } catch (ApiException e) {
            LOGGER.error("Could not get techdata catalog config", e);
            throw new RuntimeException("Could not get techdata stock config", e);
        } 
        
        // move to archive
        try {
            File lSourceFile = new File(getFilename());

            // open transaction
            String lProcess = "Create transaction";
            PROCESS_LOGGER.start(lProcess, 1);
            LOGGER.debug("transaction session: {}", "Techdata-" + (lSourceFile.getName()));
            // The transaction is named "Techdata-" plus the bare file name, e.g.
            // "Techdata-stock.txt" for /in/stock.txt.
            iTrxId = iXAM.createTransaction("Techdata-" + (lSourceFile.getName()), -2);
            PROCESS_LOGGER.complete(lProcess + ", Trx id: " + iTrxId, 1);

            // save file in the transaction
            lProcess = "Save file " + getFilename() + "to archive folder " + iArchiveMap;
            PROCESS_LOGGER.start(lProcess, 1);
            // The archived copy is named after the transaction id, e.g. id 42 gives
            // <archivedir>/42.csv, and readStock reads this copy.
            File lTargetFile = new File(iArchiveMap + File.separator + iTrxId + ".csv");
            IOUtil.copy(lSourceFile, lTargetFile);
            PROCESS_LOGGER.complete(lProcess, 1);
      
            // read/clean/write stock
            lProcess = "Santize and parse file " + lTargetFile.getAbsolutePath();
            PROCESS_LOGGER.start(lProcess, 1);
            readStock(lTargetFile);
            PROCESS_LOGGER.complete(lProcess, 1);
            
            // TODO, counts & validate stock import
            PROCESS_LOGGER.skip("Validate", 1);
            
            // delete from the source directroy
            if (lSourceFile.delete()) {
                LOGGER.info("Source file {} deleted", lSourceFile.getAbsolutePath());
            } else {
                // A failed delete is only logged; the transaction is still committed.
                LOGGER.error("Source file {} NOT deleted", lSourceFile.getAbsolutePath());
            }   
                        
            // commit the transaction
            iXAM.commitTransaction(iTrxId);
        } catch (ApiException | IOException e) {
            // Any failure before this point skips the delete and the commit, so the source file
            // stays in place and the task ends with a RuntimeException.
            LOGGER.error("Process techdata product error", e);
            throw new RuntimeException("Process techdata stock error", e);
        }   
        
	}

	/**
	 * Read Stock from file
	 */
    private void readStock(File pFile) throws ApiException {
         
        Connection lConn = null;
        
        // read file
        String lProcess = "Read file " + pFile.getAbsolutePath();
        PROCESS_LOGGER.start(lProcess, 2);
                
        // The reader is closed by try-with-resources; the connection is returned in finally, and
        // only if it was obtained.
        try (FileReader fileReader = new FileReader(pFile)) {
            
            // setup copy manager
            lConn = iXAM.getConnection();
            // CopyManager needs the PostgreSQL driver's own connection class, so the connection
            // from iXAM must be a BaseConnection.
            CopyManager copyManager = new CopyManager((BaseConnection) lConn);
            
            // Each run empties the hourly table before loading, so it holds only the latest file's
            // rows. No header line is skipped: every line goes to COPY as a tab-separated row.
            JdbcUtil.execute(lConn, "truncate roe_catalog_techdata_hourly");    // FIXME, move to hourly and don't won't to remove stock, do we ? 
                       
            // read new input
            copyManager.copyIn("COPY roe_catalog_techdata_hourly FROM STDIN WITH (FORMAT text, DELIMITER '\t')", fileReader);
           
            // copy to the catalog interface
            JdbcUtil.JdbcMap lResult = JdbcUtil.queryAsMap(lConn, "select * from roe_catalog.techdata_update_stock()");
            // The stock function is expected to return updated_records and inserted_records; these
            // counts are only logged.
            LOGGER.info("Updated: {}, Inserted {}", lResult.getString("updated_records"), lResult.getString("inserted_records"));

            // Truncate, copy and stock update ran on this one connection before this commit, which
            // is separate from the XAM transaction.
            lConn.commit();
        } catch (SQLException | IOException e) {
            LOGGER.error("could not read techdata stock csv", e);
            // SQL and IO failures are wrapped so work handles them in its ApiException branch.
            throw new ApiException("could not read stock prices csv", e);
        } finally {
            if (lConn != null) {
                iXAM.returnConnection(lConn);
            }
        }
    }
}
