/*
 * Reads one supplier order-status XML file, archives it under a new transaction id, and records
 * its values as answers against the matching order in the XAM model. execute needs init to have
 * run first, because it uses the XPath compiler created there, and it needs a filename set through
 * setFilename. The file is copied to the ORDER_CONV archive directory and the copy is parsed. The
 * order is then found by its reseller order number, and its state, tracking and line quantities
 * are written as answers before the transaction is processed and committed. The parsed status and
 * the order instance id stay in fields, so a caller can read them after execute returns.
 */
package nl.veltetra.roe.tasks.Thimbletoys;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import nl.benp.exchanger.io.DocumentReader;
import nl.benp.exchanger.logging.ProcessLogManager;
import nl.benp.exchanger.saxon.ProcessorFactory;
import nl.benp.exchanger.task.AbstractTask;
import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XAM.FieldInfo;
import nl.veltetra.roe.api.XamWrapper;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.JdbcUtil;

import org.apache.logging.log4j.LogManager;

public class RetrieveOrderStatus extends AbstractTask {

	/**
	 * Created once per instance and reused by every execute call on this task.
	 */
	private final XamWrapper iXAM;
	/**
	 * Read again from the ORDER_CONV message type on each execute; the input file is copied here
	 * and the copy is what gets parsed.
	 */
	private String iOrderStatusArchive = null;
	private DocumentBuilder saxonDocumentBuilder;
	private XPathCompiler compiler;

	public RetrieveOrderStatus() {
		iXAM = new XamWrapper();
	}

	/**
	 * The /order/status text of the last file that reached the status step; the controller reads
	 * it to choose which confirmation to send.
	 */
	String iStatus 		= null;
	/**
	 * Holds the instance_id of the order found by reference; it stays zero until an execute
	 * reaches the order lookup.
	 */
	private int 	iOrderId = 0;
	private String 	iFilename = null;

	@Override
	public void init() {

		initLog();
		super.init();

		LOGGER 			= LogManager.getLogger(RetrieveOrderStatus.class);
		PROCESS_LOGGER 	= ProcessLogManager.getLogger(RetrieveOrderStatus.class);

		// The builder and the XPath compiler both come from the shared processor that
		// ProcessorFactory returns.
		Processor processor = ProcessorFactory.getInstance();

		// Instantiate the required objects
		saxonDocumentBuilder = processor.newDocumentBuilder();
		compiler 			 = processor.newXPathCompiler();
	}

	public void execute() {

		// Start process logging
		PROCESS_LOGGER.start("Thibletoys Order Status");

		// Nothing to do if no filename is set
		if (getFilename() == null ) {
			PROCESS_LOGGER.complete("Thibletoys Order Status - no file processed");
			return;
		}

		String lFileName = iFilename;
		try {
			// Get the archive directory for saving the files to
			JdbcUtil.JdbcMap lOrderConvMsg = iXAM.getMessageType("Thimbletoys", "ORDER_CONV");
			iOrderStatusArchive = lOrderConvMsg.getString("archivedir");

        	PROCESS_LOGGER.start("create transaction", 1);
        	// The same -2 is passed to createTransaction and to processAnswer below, so keep the
        	// two in step.
        	int lUserId	= -2;
    		// The returned id names the archived copy and tags every answer created below.
    		String lGWID	= iXAM.createTransaction("ThimbleToys.orderStatus", lUserId);
			PROCESS_LOGGER.complete("create transaction: " + lGWID, 1);

        	PROCESS_LOGGER.start("save xml body to disk", 1);

			// Save in archive
			File lSourceFile		= new File(lFileName);
			// Example: with archivedir /arch and transaction id 123, the copy is written to
			// /arch/123.xml.
			File lTargetFile		= new File(this.iOrderStatusArchive + File.separator + lGWID + ".xml");
	 		IOUtil.copy(lSourceFile, lTargetFile);

        	PROCESS_LOGGER.complete("save xml body to disk", 1);

        	String lLeverancierName = "Thimbletoys";

        	// Sanatise the input
    		PROCESS_LOGGER.start("Sanatise", 1);
    		DocumentReader lReader = new DocumentReader();
    		XdmNode lOrderStatus = lReader.read(lTargetFile.getAbsolutePath());
			PROCESS_LOGGER.complete("Sanatise", 1);



    		PROCESS_LOGGER.start("Validate", 1);
    		PROCESS_LOGGER.complete("Validate", 1);


			PROCESS_LOGGER.start("Extract to BASE data", 1);


        	PROCESS_LOGGER.start("Create answers", 2);

			// Get the data
			XdmItem lOrderIdNode		= compiler.evaluateSingle("/order/reseller/ordernumber", lOrderStatus);
			XdmItem lOrderStatusNode		= compiler.evaluateSingle("/order/status", lOrderStatus);
			XdmItem lTracking 			= compiler.evaluateSingle("/order/tracking", lOrderStatus);
			XdmItem lProducts			= compiler.evaluateSingle("/order/products", lOrderStatus);
			XdmItem lSendTimeNode 		= compiler.evaluateSingle("/order/tracking/sendtime", lOrderStatus);
			
			setStatus(lOrderStatusNode.getStringValue());

			LOGGER.debug("Has tracking: {}", lTracking);
			LOGGER.debug("Has products: {}", lProducts);
			
			// Find order by reference
			JdbcUtil.JdbcMap lOrder = iXAM.getOrderByReference(lOrderIdNode.getStringValue());
			int lOrderInstance = lOrder.getInt("instance_id");
			setOrderId(lOrderInstance);

	        FieldInfo lStatusInfo   = iXAM.getFieldInfo("ORDER", "OrderState", null, lOrderInstance);
	        String lOrderState	=  lOrderStatusNode.getStringValue();
			// The status text is written unchanged as the OrderState answer.
			iXAM.createAnswer(lGWID, lOrderState, "", lStatusInfo, null, lOrderInstance);
			
			// Dispatch goes to Carrier.ID and the first codes/code item goes to Tracking.ID.
			if (lTracking != null ) {

				// Get the data
				XdmItem lDispatchIdNode = compiler.evaluateSingle("dispatch", lTracking);
				XdmItem lTrackingIdNode = compiler.evaluateSingle("codes/code", lTracking);
				
				FieldInfo lTrackingID	= iXAM.getFieldInfo("ORDER", "Tracking.ID", null, lOrderInstance);
				FieldInfo lCarrierID	= iXAM.getFieldInfo("ORDER", "Carrier.ID", null, lOrderInstance);
				
				iXAM.createAnswer(lGWID, lDispatchIdNode.getStringValue(), "", lCarrierID, null, lOrderInstance);
				iXAM.createAnswer(lGWID, lTrackingIdNode.getStringValue(), "", lTrackingID, null, lOrderInstance);
			}

			// For a cancelled order the file's product list is not read. Every stored line gets
			// CancelledQuantity set to its ordered quantity and QuantityOrdered set to 0. For
			// example, a line ordered 5 ends with CancelledQuantity 5 and QuantityOrdered 0.
			if (lOrderState.equals("cancelled")) {
				JdbcUtil.JdbcList lOrderLines = iXAM.getOrderLines(lOrderInstance);
				
				for (int i = 0; i < lOrderLines.size(); i++) {					
					JdbcUtil.JdbcMap lLine = lOrderLines.getRecord(i);
					
					FieldInfo lCancelledQuantityInfo = iXAM.getFieldInfo("ORDER_LINE", "CancelledQuantity", null, lLine.getInt("instance_id"));
					FieldInfo lOrderedQuantityInfo = iXAM.getFieldInfo("ORDER_LINE", "QuantityOrdered", null, lLine.getInt("instance_id"));
					iXAM.createAnswer(lGWID, lLine.getString("quantity_ordered"), "", lCancelledQuantityInfo, null, lLine.getInt("instance_id"));
					iXAM.createAnswer(lGWID, "0", "", lOrderedQuantityInfo, null, lLine.getInt("instance_id"));
				}

			} else if (lProducts != null ) {

				XdmValue lProductLines = compiler.evaluate("product", lProducts);
				iXAM.getFieldInfo("ORDER", "Lines", null, lOrderInstance);
	
				
				for (Iterator<XdmItem> iterator = lProductLines.iterator(); iterator.hasNext();) {
					XdmItem lProduct = iterator.next();
	
					XdmItem lCodeNode			= compiler.evaluateSingle("thimbletoyscode", lProduct);			
					XdmItem lReferenceNode      = compiler.evaluateSingle("resellercode", lProduct);
					
					XdmItem lEANNode            = compiler.evaluateSingle("EAN", lProduct);
					
					XdmItem lQuantityNode		= compiler.evaluateSingle("quantity", lProduct);
					XdmItem lDeliveredNode		= compiler.evaluateSingle("delivered", lProduct);
	
					JdbcUtil.JdbcMap lOrderLine = iXAM.getOrderLineByReference(lOrderInstance, lReferenceNode.getStringValue());
	
					if ( LOGGER.isDebugEnabled()) {
						LOGGER.debug("Order line: {}", lOrderLine);
					}
	
					int lOrderLineId = lOrderLine.getInt("instance_id");

					FieldInfo lDeliveredQuantityInfo = iXAM.getFieldInfo("ORDER_LINE", "DeliveredQuantity", null, lOrderLineId);
					FieldInfo lBackOrderQuantityInfo = iXAM.getFieldInfo("ORDER_LINE", "BackOrderQuantity", null, lOrderLineId);
					FieldInfo lCancelledQuantityInfo = iXAM.getFieldInfo("ORDER_LINE", "CancelledQuantity", null, lOrderLineId);
					
					iXAM.createAnswer(lGWID, lDeliveredNode.getStringValue(), "", lDeliveredQuantityInfo, null, lOrderLineId);
					// Back order is the stored ordered quantity minus the delivered value from the
					// file: ordered 10 and delivered 4 gives 6. delivered must parse as an
					// integer, since a NumberFormatException is not among the exceptions caught
					// below.
					Integer lBackOrder = lOrderLine.getInt("quantity_ordered") - Integer.parseInt(lDeliveredNode.getStringValue());
					iXAM.createAnswer(lGWID, lBackOrder.toString(), "", lBackOrderQuantityInfo, null, lOrderLineId);
					// On a non-cancelled update, each line listed in the file has
					// CancelledQuantity reset to 0.
					iXAM.createAnswer(lGWID, "0", "", lCancelledQuantityInfo, null, lOrderLineId);
					
					// The one order-level sendtime becomes the DeliveryDate of every listed line.
					if ( lSendTimeNode != null ) {
						FieldInfo lSendTimeInfo = iXAM.getFieldInfo("ORDER_LINE", "DeliveryDate", null, lOrderLineId);
						iXAM.createAnswer(lGWID, lSendTimeNode.getStringValue(), "", lSendTimeInfo, null, lOrderLineId);
					}
				}
			}
			PROCESS_LOGGER.complete("Create answers", 2);

			PROCESS_LOGGER.start("Process answers", 2);
			// Process the answers
			iXAM.processAnswer(lGWID, lUserId, null);
			iXAM.commitTransaction(lGWID);

			PROCESS_LOGGER.complete("Process answers", 2);

		 	PROCESS_LOGGER.complete("Extract to BASE data", 1);
		} catch (ApiException | IOException | SaxonApiException e) {
			LOGGER.error("Thimbletoys catalog error", e);
			throw new RuntimeException("Thimbletoys catalog error", e);
		}
		
        PROCESS_LOGGER.complete("Thibletoys Order Status");
	}




	public String getFilename() {
		return iFilename;
	}

	public void setFilename(String pFilename) {
		this.iFilename = pFilename;
	}

	@Override
	public String getTaskDescription() {

		return "Get catalog from ThimbleToys and store in model(XAM)";
	}




	/**
	 * Not reset between calls, so it keeps the value from the most recent execute that reached the
	 * status step.
	 */
	public String getStatus() {
		return iStatus;
	}



	public void setStatus(String pStatus) {
		this.iStatus = pStatus;
	}



	/**
	 * Like the status, this keeps its value from an earlier execute when a later run stops before
	 * the order lookup.
	 */
	public int getOrderId() {
		return iOrderId;
	}



	public void setOrderId(int pOrderId) {
		this.iOrderId = pOrderId;
	}
}
