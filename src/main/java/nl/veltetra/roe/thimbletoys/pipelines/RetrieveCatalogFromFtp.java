/*
 * Downloads supplier catalog files from an FTP location and runs each matching file through
 * CatalogProducts. init must run first: it reads the record for the message code through
 * XamWrapper, splits its "uri" into host, port and path, and fills the credentials, work directory
 * and filename prefix. Any lookup or URI error becomes a RuntimeException. execute downloads files
 * whose names start with the prefix into the work directory. It then processes, in sorted order,
 * the files there that start with the prefix and end in "xml". main builds, initialises, parses
 * arguments and executes.
 */
package nl.veltetra.roe.thimbletoys.pipelines;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import nl.benp.exchanger.logging.ProcessLogManager;
import nl.benp.exchanger.task.AbstractTask;
import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XamWrapper;
import nl.veltetra.roe.tasks.ftp.FtpFileDownload;
import nl.knowledgeplaza.util.JdbcUtil;

import org.apache.logging.log4j.LogManager;

public class RetrieveCatalogFromFtp extends AbstractTask {
	
	private File iCatalogWork = null;
	private File iCatalogArchive = null;
	private String iFtpServer = "ftp.supplier.example";
	private String iProductFilePrefix = null;
	private String iProductFileSuffix = null;
	/**
	 * Overwritten by init() with the port from the configured URI.
	 */
	private int iFtpPort = 0;
	private String iFtpDir = null;
	private String iFtpUser = null;
	private String iFtpPwd = null;

	/**
	 * Key of the configuration record read in init(); it also appears in the error message when
	 * that lookup fails.
	 */
	private static final String cMsgCode = "THIMBLE_CAT";
	
	@Override
	public void init() {
		initLog();
		super.init();
		LOGGER = LogManager.getLogger(RetrieveCatalogFromFtp.class);
		PROCESS_LOGGER = ProcessLogManager.getLogger(RetrieveCatalogFromFtp.class);
		
		XamWrapper lXAM = new XamWrapper();
		try {
			JdbcUtil.JdbcMap lCatalogMessage = lXAM.getMessageType(cMsgCode);

			URI lUri = new URI(lCatalogMessage.getString("uri"));
			
			iFtpServer = lUri.getHost();
			iFtpPort = lUri.getPort();
			iFtpDir = lUri.getPath();
			iFtpUser = lCatalogMessage.getString("username");
			iFtpPwd = lCatalogMessage.getString("passwd");
			iCatalogWork = new File(lCatalogMessage.getString("workdir"));
			iCatalogArchive = new File(lCatalogMessage.getString("archivedir"));
			iProductFilePrefix = lCatalogMessage.getString("file_prefix");
			iProductFileSuffix = lCatalogMessage.getString("file_suffix");
			
		
			LOGGER.info("FTP settings: host={}, port={}, dir={}, user={}",iFtpServer,iFtpPort,iFtpDir,iFtpUser);
			LOGGER.info("Workdir: {}",iCatalogWork);
			LOGGER.info("Catalog dir: {}",iCatalogArchive);
			LOGGER.info("File prefix: {}, suffix: {}",iProductFilePrefix,iProductFileSuffix);
			
		} catch ( ApiException | URISyntaxException e) {
			String lMsg = "Error getting message type "+cMsgCode;
			LOGGER.error(lMsg);
			throw new RuntimeException(lMsg);
		}
	}

	@Override
	public void execute() {
		PROCESS_LOGGER.start(getTaskDescription());
		getProductFiles();
		processProductFiles();
		PROCESS_LOGGER.complete(getTaskDescription());
	}
	
	private void processProductFiles() {
		String lProcess = "Process Product files";
		PROCESS_LOGGER.start(lProcess,1);
		
		// A case-insensitive match, so CAT_01.XML is accepted for prefix "cat_". The ".csv" files
		// that CatalogProducts writes here, such as cat_01.xml.csv, end in "csv", so later runs
		// skip them. A missing work directory makes listFiles return null, and the sort then
		// throws.
		File[] lProductFiles = iCatalogWork.listFiles(filterFiles(iProductFilePrefix,"xml"));
	
		// listFiles gives no fixed order. Sorting by path makes cat_01 run before cat_02.
		Arrays.sort(lProductFiles);
		// Initialised once and reused; only the filename changes per iteration.
		CatalogProducts lProd = new CatalogProducts();
		lProd.init();
		
		LOGGER.info("Files to be processed: {}",lProductFiles.length);
		for(File lFile : lProductFiles) {
			String lFileProcess = "Process product file: "+lFile.getAbsolutePath();
			PROCESS_LOGGER.start(lFileProcess,2);
			
			lProd.setFilename(lFile.getAbsolutePath());
			lProd.execute();
			
			PROCESS_LOGGER.complete(lFileProcess,2);
		}
		PROCESS_LOGGER.complete(lProcess,1);
	}

	@Override
	public String getTaskDescription() {
		return "Retrieve and process Techdata files from FTP";
	}

	private void getProductFiles() {
		String lProcess = "Retrieve product files from ftp";
		PROCESS_LOGGER.start(lProcess,2);
		
		// Downloads only files that start with the prefix, into the same work directory that
		// processProductFiles scans afterwards.
		FtpFileDownload lFtpDownload = new FtpFileDownload(iFtpServer, iFtpPort, iFtpDir, iCatalogWork.getAbsolutePath(), iProductFilePrefix, iFtpUser, iFtpPwd);
		lFtpDownload.init();
		// Set after init() and before execute(), so the downloaded files stay on the server.
		lFtpDownload.setKeepFilesOnServer(true);
		lFtpDownload.execute();
		
		PROCESS_LOGGER.complete(lProcess,2);
		
	}

	private FilenameFilter filterFiles(final String fileNameStarts,final String fileNameEnds) {
		return new FilenameFilter() {
			public boolean accept(File dir,String name) {
				// Both sides are upper-cased for a case-insensitive match. A null prefix or suffix
				// throws NullPointerException here for each listed name.
				return name.toUpperCase().startsWith(fileNameStarts.toUpperCase()) && name.toUpperCase().endsWith(fileNameEnds.toUpperCase());
			}
		};
	}

	public static void main(String[] args) {
		RetrieveCatalogFromFtp lTask = new RetrieveCatalogFromFtp();
		initLog();
		// init() must come before parseCommandline and execute, because execute depends on the
		// fields that init loads from the configuration record.
		lTask.init();
		lTask.parseCommandline(args);
		lTask.execute();
	}

	
}
