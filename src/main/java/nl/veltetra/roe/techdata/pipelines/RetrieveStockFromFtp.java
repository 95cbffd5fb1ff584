/*
 * Runs the Techdata stock import from the "TECHDATA_STOCK" message type. Stock files are
 * downloaded over FTP into the working directory. Each file whose name starts with the configured
 * prefix is then processed in sorted order and moved to the archive directory. The configuration
 * map is loaded at the start of work and read by every later step, so the steps rely on that
 * order.
 */
package nl.veltetra.roe.techdata.pipelines;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XamWrapper;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.ftp.FtpFileDownload;
import nl.knowledgeplaza.util.JdbcUtil;

public class RetrieveStockFromFtp extends AbstractTask {

    /**
     * Filled in work; holds uri, workdir, archivedir, file_prefix and credentials.
     */
    private JdbcUtil.JdbcMap iStockMsgType;

    @Override
    public void work() {

        XamWrapper lXAM = new XamWrapper();
        try {
            iStockMsgType = lXAM.getMessageType("TECHDATA_STOCK");
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }

        // Archiving runs last, so files are moved only after every file was processed. An
        // exception during processing skips the archiving and leaves the files in place.
        getStockFiles();
        processStockFiles();
        cleanUp();
    }

    private void cleanUp() {
        String lProcess = "Move Product files to archive";
        PROCESS_LOGGER.start(lProcess);

        // Only files with the configured prefix are moved, matched without case, and a failed
        // rename is only logged. For archivedir "/arch" and file "STOCK1.csv" the target is
        // "/arch/STOCK1.csv".
        File[] lStockFiles = new File(iStockMsgType.getString("workdir")).listFiles(filterFiles(iStockMsgType.getString("file_prefix")));
        for (File lFile : lStockFiles) {
            if (lFile.isFile()) {
                File lTarget = new File(iStockMsgType.getString("archivedir") + File.separator + lFile.getName());
                LOGGER.info("Move file {} to {}", lFile.getAbsolutePath(), lTarget.getAbsolutePath());
                if (!lFile.renameTo(lTarget)) {
                    LOGGER.warn("File " + lFile.getAbsolutePath() + "NOT moved!!!");
                }
            }
        }


        PROCESS_LOGGER.complete(lProcess);
    }

    private void processStockFiles() {
        String lProcess = "Process stock files";
        PROCESS_LOGGER.start(lProcess, 1);

        File[] lStockFiles = new File(iStockMsgType.getString("workdir")).listFiles(filterFiles(iStockMsgType.getString("file_prefix")));
        // Sorting by path gives a run in name order. Each CatalogStock execute processes one file
        // and then sends a stock update, so one update is sent per file.
        Arrays.sort(lStockFiles);

        // One task instance is initialised once and reused with a new file name each round.
        CatalogStock lStock = new CatalogStock();
        lStock.init();
        LOGGER.info("Files to be processed: {}", lStockFiles.length);
        for (File lFile : lStockFiles) {
            String lFileProcess = "Process stock file: " + lFile.getAbsolutePath();
            PROCESS_LOGGER.start(lFileProcess, 2);
            lStock.setFilename(lFile.getAbsolutePath());
            lStock.execute();
            PROCESS_LOGGER.complete(lFileProcess, 2);
        }

        PROCESS_LOGGER.complete(lProcess, 1);
    }

    @Override
    public String getTaskDescription() {
        return "Retrieve and process Techdata stock files from FTP";
    }


    private void getStockFiles() {
        String lProcess = "Retrieve product files from ftp";
        PROCESS_LOGGER.start(lProcess, 2);

        URI lUri;
        try {
            // A malformed uri stops the run before downloading. Only its host and port are used,
            // and the remote directory is "/".
            lUri = new URI(iStockMsgType.getString("uri"));
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        File lWorkdir = new File(iStockMsgType.getString("workdir"));
        String lFilePrefix = iStockMsgType.getString("file_prefix");
        String lFtpUser = iStockMsgType.getString("username");
        String lFtpPwd = iStockMsgType.getString("passwd");

        FtpFileDownload lFtpDownload = new FtpFileDownload(lUri.getHost(), lUri.getPort(), "/",
                lWorkdir.getAbsolutePath(), lFilePrefix, lFtpUser, lFtpPwd);
        lFtpDownload.init();
        lFtpDownload.execute();
        PROCESS_LOGGER.complete(lProcess, 2);
    }

    /**
     * Case-insensitive prefix match: prefix "stock" accepts "STOCK_01.txt".
     */
    private FilenameFilter filterFiles(String fileNameStarts) {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toUpperCase().startsWith(fileNameStarts.toUpperCase());
            }
        };
    }

    @Override
    protected Class<? extends AbstractTask> getImplementingClass() {
        return RetrieveStockFromFtp.class;
    }


    public static void main(String[] args) {
        RetrieveStockFromFtp lTask = new RetrieveStockFromFtp();
        // Logging is set up before init, and arguments are parsed between init and execute.
        initLog();
        lTask.init();
        lTask.parseCommandline(args);
        lTask.execute();
    }
}
