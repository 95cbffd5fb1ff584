/*
 * Exchanges order files with the supplier over FTP: incoming status messages are downloaded and
 * processed first, and outgoing order files are uploaded after that. Connection details and the
 * work and archive directories come from two message types, THIMBLE_ORDER_CONF for status and
 * THIMBLE_ORDER for orders, each giving a uri plus a username and password. Each status file goes
 * through one RetrieveOrderStatus task, and the status it leaves decides whether an order
 * confirmation or a shipment confirmation is sent on. Processed files are moved to the matching
 * archive directory. main runs the whole cycle from the command line.
 */
package nl.veltetra.roe.tasks.Thimbletoys;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Comparator;

import nl.benp.exchanger.logging.ProcessLogManager;
import nl.benp.exchanger.logging.ProcessLogger;
import nl.benp.exchanger.task.AbstractTask;
import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XamWrapper;
import nl.veltetra.roe.eva.tasks.SendOrderConfirmation;
import nl.veltetra.roe.eva.tasks.SendShipmentConfirmation;
import nl.veltetra.roe.tasks.ftp.FtpFileDownload;
import nl.veltetra.roe.tasks.ftp.FtpFileUpload;
import nl.knowledgeplaza.util.JdbcUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThimbleToysController extends AbstractTask {

	private Logger 			iLOGGER = null;
	/**
	 * Null until init runs; processStatus and processOrders both depend on it.
	 */
	private ProcessLogger 	iPROCESS_LOGGER = null;

	private static final String cMsgCodeConf	 		= "THIMBLE_ORDER_CONF";
	private static final String cMsgCodeOrder	 		= "THIMBLE_ORDER";
	
	
	public void execute() {

		 		 		 		
		XamWrapper lXAM = new XamWrapper();
		
		// Any exception from status processing propagates, so the order upload below is never
		// attempted.
		try {
			
			JdbcUtil.JdbcMap lMsgConf 		= lXAM.getMessageType(cMsgCodeConf);
			URI lFtpConf			= new URI(lMsgConf.getString("uri"));
			File lArchiveDir		= new File(lMsgConf.getString("archivedir"));
			File lIncoming		= new File (lMsgConf.getString("workdir"));
			
			String lFtpServer = lFtpConf.getHost();
			// URI.getPort returns -1 when the uri has no port, which the FTP tasks take as the default port.
			int lFtpPort = lFtpConf.getPort();
			String lFtpDir = lFtpConf.getPath();
			String lFtpUser = lMsgConf.getString("username");
			String lFtpPwd = lMsgConf.getString("passwd");

			processStatus(lIncoming, lArchiveDir, lFtpServer, lFtpPort, lFtpDir, lFtpUser, lFtpPwd);
		} catch (ApiException | URISyntaxException e) {
			String lMsg = "Error getting message type " + cMsgCodeConf;
			LOGGER.error(lMsg);
			throw new RuntimeException(lMsg);
		}

		// Reached only when status processing finished without an exception.
		try {
			
			JdbcUtil.JdbcMap lMsgOrder 		= lXAM.getMessageType(cMsgCodeOrder);
			URI lFtpOrder			= new URI(lMsgOrder.getString("uri"));
			
			String lFtpServer = lFtpOrder.getHost();
			int lFtpPort = lFtpOrder.getPort();
			String lFtpDir = lFtpOrder.getPath();
			String lFtpUser = lMsgOrder.getString("username");
			String lFtpPwd = lMsgOrder.getString("passwd");
			
			File lOrderDir		= new File(lMsgOrder.getString("workdir"));
			File lOrderArchiveDir		= new File(lMsgOrder.getString("archivedir"));
			
			LOGGER.debug("send ordres in dir {}", lOrderDir.getAbsolutePath());

			processOrders(lOrderDir, lOrderArchiveDir, lFtpServer, lFtpPort, lFtpDir, lFtpUser, lFtpPwd);

		} catch (ApiException | URISyntaxException e) {
			String lMsg = "Error getting message type " + cMsgCodeOrder;
			LOGGER.error(lMsg);
			throw new RuntimeException(lMsg);
		}
	}

	public void processStatus(File pIncoming, File pArchiveDir, String pFtpServer, int pFtpPort, String pFtpDir, String pFtpUser, String pFtpPwd) throws ApiException {

 		iPROCESS_LOGGER.start("Get status messages from ftp");

 		// The status_ argument matches the prefix used below to list the incoming directory.
 		FtpFileDownload lFtpDownload = new FtpFileDownload(pFtpServer, pFtpPort, pFtpDir,
 				pIncoming.getAbsolutePath(), "status_", pFtpUser, pFtpPwd);
 		lFtpDownload.init();
 		lFtpDownload.execute();

 		iPROCESS_LOGGER.complete("Get status messages from ftp");

 		// The filter ignores letter case, so a file named STATUS_1.xml is also picked up.
 		File[] lOrdersStatusFiles = pIncoming.listFiles(filterFiles("status_"));

 		// sort by modification time
		 Arrays.sort(lOrdersStatusFiles, new Comparator<File>() {
            public int compare(File f1, File f2) {
               return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
            }
         }
      );

 		iPROCESS_LOGGER.start("Process status messages");

 		// All three tasks are initialised once and reused for every file; only the filename or
 		// order id changes from file to file.
 		SendOrderConfirmation lSendConfirmation = new SendOrderConfirmation();
 		lSendConfirmation.init();

 		SendShipmentConfirmation lSendShipment = new SendShipmentConfirmation();
 		lSendShipment.init();

 		RetrieveOrderStatus lRetrieveOrderStatus = new RetrieveOrderStatus();
 		lRetrieveOrderStatus.init();

 		for (File lOrderStatusFile : lOrdersStatusFiles) {

 			iPROCESS_LOGGER.start("Process status message: " + lOrderStatusFile.getAbsolutePath(), 1);

 			lRetrieveOrderStatus.setFilename(lOrderStatusFile.getAbsolutePath());
 			lRetrieveOrderStatus.execute();

 			// Status comparison is case-sensitive: received and cancelled trigger an order
 			// confirmation, completed triggers a shipment confirmation, and any other value is
 			// skipped.
 			String lStatus = lRetrieveOrderStatus.getStatus();

 			if ( lStatus != null && ( lStatus.equals("received") || lStatus.equals("cancelled")) ) {
 				iPROCESS_LOGGER.start("Send Orderbevestiging to EVA", 1);

 				lSendConfirmation.setOrderId(lRetrieveOrderStatus.getOrderId());
 				lSendConfirmation.setLeverancierName("Thimbletoys");
 				lSendConfirmation.execute();

 		 		iPROCESS_LOGGER.complete("Send Orderbevestiging to EVA", 1);
 			} else if ( lStatus != null && lStatus.equals("completed") ) {
 				iPROCESS_LOGGER.start("Send Verzendbevestiging to EVA", 1);
 				lSendShipment.setOrderId(lRetrieveOrderStatus.getOrderId());
 				lSendShipment.setLeverancierName("Thimbletoys");
 				lSendShipment.execute();
 		 		iPROCESS_LOGGER.complete("Send Verzendbevestiging to EVA", 1);
 			} else {
 		 		iPROCESS_LOGGER.skip("Not send to EVA", 1);
 			}

 			// Move the processed file to the archive directory

 			if (lOrderStatusFile.renameTo(new File(pArchiveDir.getAbsolutePath()  + File.separator + lOrderStatusFile.getName()))) {
 				iLOGGER.info("File {} moved to {}", lOrderStatusFile.getName(), pArchiveDir.getAbsolutePath());
 			}else{
 				iLOGGER.error("File {} NOT moved to {}", lOrderStatusFile.getName(), pArchiveDir.getAbsolutePath());
 			}
 			iPROCESS_LOGGER.complete("Process status message", 1);
 		}

 		iPROCESS_LOGGER.complete("Process status messages");
	}

	public void processOrders(File pOrderDir, File pOrderArchiveDir, String pFtpServer, int pFtpPort, String pFtpDir, String pFtpUser, String pFtpPwd) {
 		iPROCESS_LOGGER.start("Send order over ftp");

 		// The listing may include subdirectories; only plain files from it are moved to the
 		// archive after the upload.
 		File[] lOrders = pOrderDir.listFiles();

 		// An empty directory skips the FTP connection entirely.
 		if ( lOrders.length == 0) {
 	 		iPROCESS_LOGGER.skip("No orders to send");
 			return;
 		}

 		// The upload is given the whole order directory path, not the list taken above.
 		FtpFileUpload lFtpUpload = new FtpFileUpload(pFtpServer, pFtpPort, pFtpDir,
 				pOrderDir.getAbsolutePath(), pFtpUser, pFtpPwd);
 		lFtpUpload.init();
 		lFtpUpload.execute();
 		 		
 		for( int i = 0; i < lOrders.length; i++){
 			if(lOrders[i].isFile()) {
 				if (lOrders[i].renameTo(new File(pOrderArchiveDir.getAbsolutePath() + File.separator + lOrders[i].getName()))) {
 	 				iLOGGER.info("File {} moved to {}", lOrders[i].getName(), pOrderArchiveDir);
 				} else {
 	 				iLOGGER.error("File {} NOT moved to {}", lOrders[i].getName(), pOrderArchiveDir);
 				}
 			}
 		}
 		iPROCESS_LOGGER.complete("Send order over ftp");
	}

	@Override
	public void init() {

		initLog();
		super.init();

		iLOGGER = LogManager.getLogger(ThimbleToysController.class);
		LOGGER = LogManager.getLogger(ThimbleToysController.class);

		iPROCESS_LOGGER = ProcessLogManager.getLogger(ThimbleToysController.class);
		PROCESS_LOGGER = ProcessLogManager.getLogger(ThimbleToysController.class);
	}

	@Override
	public String getTaskDescription() {

		return "ThimbleToys Controller";
	}

	/**
	 * Builds a prefix filter that ignores letter case and ignores the directory argument.
	 */
	private FilenameFilter filterFiles(String fileNameStart) {

        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toUpperCase().startsWith(fileNameStart.toUpperCase());
            }
        };
	}

    /**
     * initLog is called statically before init, and init then calls it again.
     */
    public static void main(String[] args) {

        ThimbleToysController lTask = new ThimbleToysController();
        ThimbleToysController.initLog();
        lTask.init();
        lTask.parseCommandline(args);
        lTask.execute();
    }	
}
