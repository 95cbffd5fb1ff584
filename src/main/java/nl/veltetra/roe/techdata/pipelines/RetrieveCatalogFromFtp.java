/*
 * Runs the Techdata catalog import from two configured message types, one for catalog files and
 * one for price files. Product archives are downloaded over FTP and unzipped in the catalog
 * working directory, and the resulting product files are processed one by one. Price files are
 * then downloaded and processed the same way. Every step reads directories, prefixes and
 * credentials from the two configuration maps loaded at the start of work, so those maps must be
 * loaded first. At the end, files are moved from the working directories to the archive
 * directories.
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
import nl.veltetra.roe.tasks.zip.UnzipArchive;
import nl.knowledgeplaza.util.JdbcUtil;

public class RetrieveCatalogFromFtp extends AbstractTask {

    /**
     * Both maps are filled at the start of work and read by every later step for uri, workdir,
     * archivedir, file_prefix and credentials.
     */
    private JdbcUtil.JdbcMap iCatalogMsgType;
    private JdbcUtil.JdbcMap iPricesMsgType;

    /**
     * The order matters. Unzipping needs the downloaded archives, and product processing needs the
     * extracted files. cleanUp runs last so that files are moved away only after processing. A
     * failed message-type lookup stops the run before any download.
     */
    @Override
    public void work() {

        XamWrapper lXAM = new XamWrapper();
        try {
            iCatalogMsgType = lXAM.getMessageType("TECHDATA_CAT");
            iPricesMsgType = lXAM.getMessageType("TECHDATA_PRICES");
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }

        getProductFiles();
        unzipProductFiles();
        processProductFiles();

        getPriceFiles();
        processPriceFiles();
        
        cleanUp();
    }

    private void cleanUp() {
        String lProcess = "Move Product files to archive";
        PROCESS_LOGGER.start(lProcess);

        // Every plain file in the catalog working directory is moved, whatever its name, so
        // archives and extracted files both go to the archive. A failed rename is only logged and
        // the loop goes on. For example, archivedir "/arch" and file "a.zip" give "/arch/a.zip".
        File[] lProductFiles = new File(iCatalogMsgType.getString("workdir")).listFiles();
        for (File lFile : lProductFiles) {
            if (lFile.isFile()) {
                File lTarget = new File(iCatalogMsgType.getString("archivedir") + File.separator + lFile.getName());
                LOGGER.info("Move file {} to {}", lFile.getAbsolutePath(), lTarget.getAbsolutePath());
                if (!lFile.renameTo(lTarget)) {
                    LOGGER.warn("File " + lFile.getAbsolutePath() + "NOT moved!!!");
                }
            }
        }

        // Price files are picked by the configured prefix only. If both working directories are
        // the same, the first loop has already moved them.
        File[] lPriceFiles = new File(iPricesMsgType.getString("workdir")).listFiles(filterFilesStarts(iPricesMsgType.getString("file_prefix")));
        for (File lFile : lPriceFiles) {
            if (lFile.isFile()) {
                File lTarget = new File(iPricesMsgType.getString("archivedir") + File.separator + lFile.getName());
                LOGGER.info("Move file {} to {}", lFile.getAbsolutePath(), lTarget.getAbsolutePath());
                if (!lFile.renameTo(lTarget)) {
                    LOGGER.warn("File " + lFile.getAbsolutePath() + "NOT moved!!!");
                }
            }
        }

        PROCESS_LOGGER.complete(lProcess);
    }

    private void processProductFiles() {
        String lProcess = "Process Product files";
        PROCESS_LOGGER.start(lProcess, 1);

        // A fixed prefix is used here rather than file_prefix, and matching ignores case, so
        // "TECHDATA_PRODUCTS.1" qualifies. Sorting by path makes the order follow file names.
        File[] lProductFiles = new File(iCatalogMsgType.getString("workdir")).listFiles(filterFilesStarts("TechData_products."));
        Arrays.sort(lProductFiles);

        // One task instance is initialised once and reused; only the file name changes between
        // executes.
        CatalogProducts lProd = new CatalogProducts();
        lProd.init();
        LOGGER.info("Files to be processed: {}", lProductFiles.length);
        for (File lFile : lProductFiles) {
            String lFileProcess = "Process product file: " + lFile.getAbsolutePath();
            PROCESS_LOGGER.start(lFileProcess, 2);
            lProd.setFilename(lFile.getAbsolutePath());
            lProd.execute();
            PROCESS_LOGGER.complete(lFileProcess, 2);
        }

        PROCESS_LOGGER.complete(lProcess, 1);
    }

    private void processPriceFiles() {
        String lProcess = "Process Product files";
        PROCESS_LOGGER.start(lProcess, 1);

        File[] lPriceFiles = new File(iPricesMsgType.getString("workdir")).listFiles(filterFilesStarts(iPricesMsgType.getString("file_prefix")));
        Arrays.sort(lPriceFiles);

        // Each CatalogPrices run also sends products to EVA, so that send happens once per price
        // file, in sorted name order.
        CatalogPrices lPrices = new CatalogPrices();
        lPrices.init();
        LOGGER.info("Files to be processed: {}", lPriceFiles.length);
        for (File lFile : lPriceFiles) {
            String lFileProcess = "Process product file: " + lFile.getAbsolutePath();
            PROCESS_LOGGER.start(lFileProcess, 2);
            lPrices.setFilename(lFile.getAbsolutePath());
            lPrices.execute();
            PROCESS_LOGGER.complete(lFileProcess, 2);
        }

        PROCESS_LOGGER.complete(lProcess, 1);
    }

    private void unzipProductFiles() {
        String lProcess = "Unzip product files";
        PROCESS_LOGGER.start(lProcess, 2);

        File lWorkdir = new File(iCatalogMsgType.getString("workdir"));
        // Archives are picked by the configured suffix, ignoring case. They are extracted into the
        // same working directory, where processProductFiles then looks for product files.
        File[] lCatalogsFiles = lWorkdir.listFiles(filterFilesEnds(iCatalogMsgType.getString("file_suffix")));
        Arrays.sort(lCatalogsFiles);
        for (File lCatalogFile :  lCatalogsFiles) {
            PROCESS_LOGGER.start(lProcess + ": " + lCatalogFile.getAbsolutePath(), 3);
            UnzipArchive lZip = new UnzipArchive(lCatalogFile.getAbsolutePath(), lWorkdir.getAbsolutePath());
            lZip.init();
            lZip.execute();
            PROCESS_LOGGER.complete(lProcess + ": " + lCatalogFile.getAbsolutePath(), 3);
        }

        PROCESS_LOGGER.complete(lProcess, 2);
    }

    @Override
    public String getTaskDescription() {
        return "Retrieve and process Techdata files from FTP";
    }



    private void getProductFiles() {
        String lProcess = "Retrieve product files from ftp";
        PROCESS_LOGGER.start(lProcess, 2);

        URI uri;
        try {
            // A malformed uri ends the run with a RuntimeException before anything is downloaded.
            uri = new URI(iCatalogMsgType.getString("uri"));
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        File lWorkdir = new File(iCatalogMsgType.getString("workdir"));
        String lFilePrefix = iCatalogMsgType.getString("file_prefix");
        String lFtpUser = iCatalogMsgType.getString("username");
        String lFtpPwd = iCatalogMsgType.getString("passwd");

        // Only host and port are taken from the configured uri, and the remote directory is always
        // "/". A uri without a port yields -1 from getPort, which the download takes as the default
        // FTP port.
        FtpFileDownload lFtpDownload = new FtpFileDownload(uri.getHost(), uri.getPort(), "/",
                lWorkdir.getAbsolutePath(), lFilePrefix, lFtpUser, lFtpPwd);
        lFtpDownload.init();
        lFtpDownload.execute();
        PROCESS_LOGGER.complete(lProcess, 2);
    }

    private void getPriceFiles() {
        String lProcess = "Retrieve price files from ftp";
        PROCESS_LOGGER.start(lProcess, 2);

        // This is the same download as in getProductFiles, driven by the price configuration and
        // also reading from remote directory "/".
        URI lUri;
        try {
            lUri = new URI(iPricesMsgType.getString("uri"));
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        File lWorkdir = new File(iPricesMsgType.getString("workdir"));
        String lFilePrefix = iPricesMsgType.getString("file_prefix");
        String lFtpUser = iPricesMsgType.getString("username");
        String lFtpPwd = iPricesMsgType.getString("passwd");

        FtpFileDownload lFtpDownload = new FtpFileDownload(lUri.getHost(), lUri.getPort(), "/",
                lWorkdir.getAbsolutePath(), lFilePrefix, lFtpUser, lFtpPwd);
        lFtpDownload.init();
        lFtpDownload.execute();
        PROCESS_LOGGER.complete(lProcess, 2);
    }

    /**
     * Matches names that start with the prefix, ignoring case: "TechData_products." accepts
     * "techdata_products.001" but not "x_TechData_products.001". The prefix is upper-cased on each
     * call and must not be null.
     */
    private FilenameFilter filterFilesStarts(String fileNameStarts) {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toUpperCase().startsWith(fileNameStarts.toUpperCase());
            }
        };
    }

    /**
     * Matches names ending with the suffix, ignoring case, so ".zip" accepts "CAT.ZIP".
     */
    private FilenameFilter filterFilesEnds(String fileNameEnds) {
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toUpperCase().endsWith(fileNameEnds.toUpperCase());
            }
        };
    }

    @Override
    protected Class<? extends AbstractTask> getImplementingClass() {
        return RetrieveCatalogFromFtp.class;
    }


    public static void main(String[] args) {
        RetrieveCatalogFromFtp lTask = new RetrieveCatalogFromFtp();
        // Logging is set up first, and arguments are parsed after init and before execute.
        initLog();
        lTask.init();
        lTask.parseCommandline(args);
        lTask.execute();
    }
}
