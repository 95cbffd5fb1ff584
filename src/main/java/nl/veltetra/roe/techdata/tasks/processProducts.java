/*
 * Loads a tab-separated techdata product catalog file into the database inside an XAM transaction.
 * work reads the archive directory from the TECHDATA_CAT message type, opens a transaction named
 * after the file and copies the file into the archive under the transaction id. readProducts
 * bulk-loads that archived copy and runs the catalog update function, then validateProducts runs a
 * validation function on a second connection. Only after both succeed is the source file deleted
 * and the transaction committed. The file path must be set with setFilename before work runs.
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

public class processProducts extends AbstractTask {
    
    private String iFilename = null;
    /**
     * Id returned by createTransaction; it names the archived copy and is passed to
     * commitTransaction.
     */
    private String iTrxId = null;
    private XamWrapper iXAM = new XamWrapper();
    /**
     * Archive directory, read from the TECHDATA_CAT config at the start of each work run.
     */
    private String iArchiveMap = null;
    
	/**
	 * Get the task desription
	 */
	@Override
	public String getTaskDescription() {
		return "Process techdata product file";
	}

	/**
	 * Return the implemneting class for logging
	 */
    @Override
    protected Class<? extends AbstractTask> getImplementingClass() {
        return processProducts.class;
    }

    /**
	 * Do the work
	 */
	@Override
	protected void work() {        
		
        
        try {
             JdbcUtil.JdbcMap lCatalogMsgType = iXAM.getMessageType("TECHDATA_CAT");
             iArchiveMap = lCatalogMsgType.getString("archivedir");
        } catch (ApiException e) {
            LOGGER.error("Could not get techdata catalog config", e);
            throw new RuntimeException("Could not get techdata catalog config", e);
        } 
		
        // move to archive
        try {
            File lSourceFile = new File(getFilename());

            // open transaction
            String lProcess = "Create transaction";
            PROCESS_LOGGER.start(lProcess, 1);
            LOGGER.debug("transaction session: {}", "Techdata-" + lSourceFile.getName());
            // The transaction is named "Techdata-" plus the bare file name, e.g.
            // "Techdata-catalog.txt" for /in/catalog.txt.
            iTrxId = iXAM.createTransaction("Techdata-" + (lSourceFile.getName()), -2);
            PROCESS_LOGGER.complete(lProcess + ", Trx id: " + iTrxId, 1);

            // save file in the transaction
            lProcess = "Save file " + getFilename() + "to archive folder " + iArchiveMap;
            PROCESS_LOGGER.start(lProcess, 1);
            // The archived copy is named after the transaction id, e.g. id 42 gives
            // <archivedir>/42.csv; loading reads this copy, not the source.
            File lTargetFile = new File(iArchiveMap + File.separator + iTrxId + ".csv");
            IOUtil.copy(lSourceFile, lTargetFile);
            PROCESS_LOGGER.complete(lProcess, 1);
      
            // read/clean/write products
            lProcess = "Santize and parse file " + lTargetFile.getAbsolutePath();
            PROCESS_LOGGER.start(lProcess, 1);
            readProducts(lTargetFile);
            PROCESS_LOGGER.complete(lProcess, 1);
            
            // validate records
            lProcess = "Validate records";
            PROCESS_LOGGER.start(lProcess, 1);
            // Runs after readProducts has committed its connection, so the validation function
            // works on the freshly loaded catalog rows.
            this.validateProducts();
            PROCESS_LOGGER.complete(lProcess, 1);
            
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
            // Any failure before this point skips the delete and the commit, leaving the source
            // file in place and ending the task with a RuntimeException.
            LOGGER.error("Process techdata product error", e);
            throw new RuntimeException("Process techdata product error", e);
        }   
	}

	private void readProducts(File pFile) throws ApiException {
	     
        // Declared outside the try so finally can return it only if it was obtained.
        Connection lConn = null;
        
        // read file
        String lProcess = "Read file " + pFile.getAbsolutePath();
        PROCESS_LOGGER.start(lProcess, 2);
                
        try (FileReader fileReader = new FileReader(pFile)) {

            // setup copy manager
            lConn = iXAM.getConnection();
            // CopyManager needs the PostgreSQL driver's own connection class, so the connection
            // from iXAM must be a BaseConnection.
            CopyManager copyManager = new CopyManager((BaseConnection) lConn);
                        
            // The staging table is emptied before each load. Unlike the prices file, no header
            // line is skipped, so every line of the file, including the first, goes to COPY as a
            // tab-separated data row in table column order.
            JdbcUtil.execute(lConn, "truncate roe_catalog_techdata_products");
                       
            // read new input
            copyManager.copyIn("COPY roe_catalog_techdata_products FROM STDIN WITH (FORMAT text, DELIMITER '\t')", fileReader);
           
            // copy to the catalog interface
            JdbcUtil.JdbcMap lResult = JdbcUtil.queryAsMap(lConn, "select * from roe_catalog.techdata_update_catalog()");
            // The catalog update function is expected to return updated_records and
            // inserted_records; these counts are only logged.
            LOGGER.info("Updated: {}, Inserted {}", lResult.getString("updated_records"), lResult.getString("inserted_records"));

            // Truncate, copy and catalog update all ran on this connection before this commit,
            // which is separate from the XAM transaction.
            lConn.commit();
        } catch (SQLException | IOException e) {
            LOGGER.error("could not read techdata products csv", e);
            // SQL and IO failures are wrapped so work catches them in its ApiException branch.
            throw new ApiException("could not read techdata products csv", e);
        } finally {
            if (lConn != null) {
                iXAM.returnConnection(lConn);
            }
        }
	}
	
    private void validateProducts() throws ApiException {
        
        Connection lConn = null;
        
        try {
            lConn = iXAM.getConnection();
            // The validation function is expected to return invalid_records and total_records.
            // They are only logged, so invalid records do not stop the run.
            JdbcUtil.JdbcMap lResult = JdbcUtil.queryAsMap(lConn, "select * from roe_catalog.techdata_validate_catalog()");
            LOGGER.info("Records invalled: {} of {}", lResult.getString("invalid_records"), lResult.getString("total_records"));
        } 
        catch (SQLException e) {
            LOGGER.error("could not validate products", e);
            // The failure reaches work as an ApiException, so the source file is not deleted and
            // the transaction is not committed.
            throw new ApiException("could not validate products", e);
        }
        finally {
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
