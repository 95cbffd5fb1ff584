package nl.veltetra.roe.techdata.tasks;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import nl.benp.exchanger.logging.ProcessLogManager;
import nl.benp.exchanger.task.AbstractTask;
import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XamWrapper;
import nl.veltetra.roe.tasks.ftp.FtpFileDownload;
import nl.veltetra.roe.tasks.zip.UnzipArchive;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.JdbcUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.pool.JdbcConnectionPool;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

import org.apache.commons.net.ftp.FTP;
import org.apache.log4j.Logger;
import org.apache.logging.log4j.LogManager;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

/**
 * Downloads catalog files by FTP, unzips them in full mode, then bulk-loads price and hourly stock
 * files into staging tables with PostgreSQL COPY and runs database functions that merge them into
 * the catalog.
 */
public class TechdataCatalog extends AbstractTask {

    /**
     * serialVersionUID: long declaration
     */
    private static final long serialVersionUID = 1L;
    /**
     * sourcecode management: string declaration
     */
    public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
    /**
     * log4j: log4j logger
     */
    private static Logger log4j = Log4jUtil.createLogger();
    /**
     * JDBC pool to use during execution: String declaration
     */
    private String iJdbcPool = null;
    /**
     * JDBC pool to use during execution: JdbcConnectionPool declaration
     */
    private JdbcConnectionPool iJdbcConnectionPool = null;
    /**
     * iXAM: xam object
     */
    private XamWrapper iXAM = new XamWrapper();

    /**
     * Full or partial daily file
     */
    private int iFull = 0;
    private String iPricesFilename = null;
    private String iHourlyFilename = null;

    /**
     * Incoming receives the FTP downloads and the unzipped archives, and is where both readers
     * look for files; archive receives loaded files.
     */
    private File iIncoming = new File("D:\\data\\roe\\techdata\\incomming");
    private File iCatalogArchive = new File("D:\\data\\roe\\techdata\\catalog\\archive");

    private String iFtpServer = "ftp2.techdata-it-emea.com";
    private int iFtpPort = FTP.DEFAULT_PORT;
    private String iFtpDir = "/";
    private String iFtpUser = "FTP_USER";
    private String iFtpPwd = "FTP_PASSWORD";

    /**
     * Default constructor: look up the JDBC connection pool
     */
    public TechdataCatalog() {
        log4j.info("XamWrapper constructor called");

        // The pool name comes from the defaultJdbcConnectionName configuration key and is resolved
        // once, at construction.
        iJdbcPool = ConfigurationProperties.get().get("defaultJdbcConnectionName");
        if (log4j.isDebugEnabled()) {
            log4j.debug("JdbcPool=" + iJdbcPool);
        }

        iJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(iJdbcPool);

        log4j.info("XamWrapper constructor returns");
    }

    /**
     * readHourly method: Read hourly file
     *
     * @param fileName
     * @throws ApiException
     */
    private void readHourly(String fileName) throws ApiException {
        Connection lConn = null;
        // listFiles returns null when the folder is missing or unreadable, so the incoming folder
        // must exist before this runs.
        File[] lHourFiles = iIncoming.listFiles(filterFiles("TechData_Hourly"));
        // Sorted by path so files load in name order; each load replaces the staging table, so the
        // merge order follows the file order.
        Arrays.sort(lHourFiles);

        for (File lHourFile : lHourFiles) {
            // One pooled connection per file, always handed back in the finally block.
            lConn = getConnection();

            String lProcess = "Read file " + lHourFile.getAbsolutePath();
            PROCESS_LOGGER.start(lProcess, 2);
            try (FileReader fileReader = new FileReader(lHourFile)) {
                //Create a transaction
                String lTrx = iXAM.createTransaction("TechData-" + lHourFile.getName(), -2);
                CopyManager copyManager = new CopyManager((BaseConnection) lConn);

                // Truncate before COPY so the staging table holds only this file's rows when the
                // merge function runs.
                JdbcUtil.execute(lConn, "truncate roe_catalog_techdata_hourly");
                // The hourly file is tab-delimited CSV without a header row; the prices file below
                // has a header that COPY skips.
                copyManager.copyIn("COPY roe_catalog_techdata_hourly FROM STDIN WITH (FORMAT csv, DELIMITER '\t')", fileReader);

                // queryAsMap reads the single result row of the merge function; only its
                // updated_records count is logged.
                JdbcUtil.JdbcMap lResult = JdbcUtil.queryAsMap(lConn, "select * from roe_catalog.techdata_update_stock()");

                LOGGER.info("Updated: {}",
                        lResult.getString("updated_records"));
                //commit the transaction
                iXAM.commitTransaction(lTrx);
                // JDBC commit fails on an auto-commit connection, so the pool must hand out
                // connections with auto-commit off; truncate, copy and merge then become visible
                // together.
                lConn.commit();
            } catch (SQLException | IOException e) {
                LOGGER.error("could not read techdata csv", e);
                // The first failing file stops the loop; it and any later files stay in incoming
                // and are picked up again on the next run.
                throw new ApiException("could not read techdata csv", e);
            } finally {
                returnConnection(lConn);

            }
            // The archived name gets the file's last-modified milliseconds appended, e.g. a.txt
            // modified at 1700000000000 becomes a.txt1700000000000, so a recurring name does not
            // collide with an earlier copy. A failed rename is only logged, and the file is loaded
            // again next run.
            if (lHourFile.renameTo(new File(iCatalogArchive + File.separator + lHourFile.getName() + lHourFile.lastModified()))) {
                LOGGER.info("File {} moved to {}", lHourFile.getAbsolutePath(), iCatalogArchive);
            } else {
                LOGGER.error("File {} NOT moved to {}", lHourFile.getName(), iCatalogArchive);
            }
            PROCESS_LOGGER.complete(lProcess, 2);
        }
    }

    /**
     * readPrices method: Read price file
     *
     * @param fileName
     * @throws ApiException
     */
    private void readPrices(String fileName) throws ApiException {
        Connection lConn = null;
        File[] lPriceFiles = iIncoming.listFiles(filterFiles("TechData_Spec_Prices_"));
        Arrays.sort(lPriceFiles);
        for (File lPriceFile : lPriceFiles) {
            String lProcess = "Read file " + lPriceFile.getAbsolutePath();
            PROCESS_LOGGER.start(lProcess, 2);

            try (FileReader fileReader = new FileReader(lPriceFile)) {
                //Create a transaction
                lConn = getConnection();

                String lTrx = iXAM.createTransaction("TechData-" + lPriceFile.getName(), -2);
                CopyManager copyManager = new CopyManager((BaseConnection) lConn);

                JdbcUtil.execute(lConn, "truncate roe_catalog_techdata_prices");
                copyManager.copyIn("COPY roe_catalog_techdata_prices FROM STDIN WITH (FORMAT csv, DELIMITER '\t', HEADER)", fileReader);

                JdbcUtil.JdbcMap lResult = JdbcUtil.queryAsMap(lConn, "select * from roe_catalog.techdata_update_catalog()");

                LOGGER.info("Updated: {}, Inserted {}",
                        lResult.getString("updated_records"),
                        lResult.getString("inserted_records"));
                //commit the transaction
                iXAM.commitTransaction(lTrx);
                lConn.commit();
            } catch (SQLException | IOException e) {
                LOGGER.error("could not read techdata prices csv", e);
                throw new ApiException("could not read techdata prices csv", e);
            } finally {
                returnConnection(lConn);
                lConn = null;
            }
            // Price files keep their own name here; if the rename fails the file stays in incoming
            // and is reloaded on the next run.
            if (lPriceFile.renameTo(new File(iCatalogArchive + File.separator + lPriceFile.getName()))) {
                LOGGER.info("File {} moved to {}", lPriceFile.getName(), iCatalogArchive);
            } else {
                LOGGER.error("File {} NOT moved to {}", lPriceFile.getName(), iCatalogArchive);
            }
            PROCESS_LOGGER.complete(lProcess, 2);

        }
    }

    /**
     * getFiles method: Download the zip files and the unzip them
     *
     */
    private void getFiles() {
        String lProcess = "Retrieve files from ftp";
        PROCESS_LOGGER.start(lProcess, 2);
        FtpFileDownload lFtpDownload;
        // Fetches the remote directory into the incoming folder on every run, full mode or not.
        lFtpDownload = new FtpFileDownload(iFtpServer, iFtpPort, iFtpDir, iIncoming.getAbsolutePath(),
                iFtpUser, iFtpPwd);

        lFtpDownload.init();
        lFtpDownload.execute();

        PROCESS_LOGGER.complete(lProcess, 2);

        // Archives are unzipped only when full is 1; any other value skips this step.
        if (this.getFull() == 1) {
            lProcess = "Unzip files";
            PROCESS_LOGGER.start(lProcess, 2);
            // Select all zip archives in the incoming folder
            File[] lCatalogsFiles = iIncoming.listFiles((dir, name) -> name.toUpperCase().endsWith(".ZIP"));
            Arrays.sort(lCatalogsFiles);

            for (File lCatalogFile : lCatalogsFiles) {
                UnzipArchive lZip = new UnzipArchive(lCatalogFile.getAbsolutePath(), iIncoming.getAbsolutePath());
                lZip.init();
                lZip.execute();
            }
            PROCESS_LOGGER.complete(lProcess, 2);

        }

    }

    /**
     * getConnection(): borrow the connection from the pool
     *
     * @return Connection: connection
     */
    protected Connection getConnection() {
        log4j.info("FinanDAO.getConnection called");
        Connection lConn = null;

        if (log4j.isDebugEnabled()) {
            log4j.debug("Borrowing connection from pool");
        }
        lConn = iJdbcConnectionPool.borrowConnection();

        log4j.info("FinanDAO.getConnection returns, value=" + lConn);
        return lConn;
    }

    /**
     * returnConnection(conn): return the borrowed conection to the pool
     *
     * @param pConn: connection
     */
    protected void returnConnection(Connection pConn) {
        // Accepts null so the finally blocks can call it before a connection was borrowed.
        log4j.info("FinanDAO.returnConnection called, conn=" + pConn);

        if (pConn != null) {
            if (log4j.isDebugEnabled()) {
                log4j.debug("Returning connection from pool");
            }

            iJdbcConnectionPool.returnConnection(pConn);
        }
    }

    /**
     * init method: Initialize the process
     */
    @Override
    public void init() {
        //Initialise the Process Logger and the normal logger 
        initLog();
        //Call the parent init
        super.init();
        //Create the normal logger
        LOGGER = LogManager.getLogger(TechdataCatalog.class);
        //Create the ProcessLogger
        PROCESS_LOGGER = ProcessLogManager.getLogger(TechdataCatalog.class);
    }

    /**
     * execute method: Read the file and process the fields
     */
    public void execute() {

        // Execute relies on init having set LOGGER and PROCESS_LOGGER.
        PROCESS_LOGGER.start(getTaskDescription());
        // Download the files from ftp and unzip them
        getFiles();
        // In full mode prices load first; stock is loaded on every run. Any failure is rethrown
        // unchecked, leaving the open process-log steps uncompleted.
        if (this.getFull() == 1) {
            // Read the price file
            PROCESS_LOGGER.start("Read Price info", 1);
            try {
                this.readPrices(this.getPricesFilename());
            } catch (ApiException e) {
                LOGGER.error("Thimbletoys catalog error", e);
                throw new RuntimeException("Techdata catalog error", e);
            }
            PROCESS_LOGGER.complete("Read Price info", 1);
        }

        PROCESS_LOGGER.start("Read stock info", 1);
        try {
            this.readHourly(getHourlyFilename());
        } catch (ApiException e) {
            LOGGER.error("Thimbletoys hourly catalog error", e);
            throw new RuntimeException("Techdata hourly catalog error", e);
        }
        PROCESS_LOGGER.complete("Read stock info", 1);

        PROCESS_LOGGER.complete(getTaskDescription());
    }

    /**
     * getTaskDescription method: get the process description
     *
     * @return String
     */
    @Override
    public String getTaskDescription() {
        return "Techdata catalog importer";
    }

    /**
     * getFull method: get the iFull processinstruction
     *
     * @return int: iFull
     */
    public int getFull() {
        return iFull;
    }

    /**
     * setFull method: set the iFull processinstruction
     *
     * @param pFull (int): iFull
     */
    public void setFull(int pFull) {
        this.iFull = pFull;
    }

    /**
     * getPricesFilename method: get the PricesFilename processinstruction
     *
     * @return String: iPricesFilename
     */
    public String getPricesFilename() {
        return iPricesFilename;
    }

    /**
     * setPricesFilename: set the PriceFilename processinstruction
     *
     * @param pFilename: iFilename
     */
    public void setPricesFilename(String pFilename) {
        this.iPricesFilename = pFilename;
    }

    /**
     * getHourlyFilename method: get the iHourlyFilename processinstruction
     *
     * @return String: iHourlyFilename
     */
    public String getHourlyFilename() {
        return iHourlyFilename;
    }

    /**
     * setHourlyFilename method: set the iHourlyFilename processinstruction
     *
     * @param pHourlyFilename (String): iHourlyFilename
     */
    public void setHourlyFilename(String pHourlyFilename) {
        this.iHourlyFilename = pHourlyFilename;
    }

    /**
     * Filter to get files starting with a given prefix in a directory (case insensitive)
     *
     * @param fileNameStarts (String): filename starts with
     * @return FilenameFilter: the filter
     */
    private FilenameFilter filterFiles(String fileNameStarts) {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Both sides are upper-cased, so "techdata_hourly_1.csv" matches the prefix
                // "TechData_Hourly".
                return name.toUpperCase().startsWith(fileNameStarts.toUpperCase());
            }
        };
    }
}
