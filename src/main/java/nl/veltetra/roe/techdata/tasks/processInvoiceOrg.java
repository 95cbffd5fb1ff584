/*
 * Imports one supplier invoice XML file into XAM. init prepares the Saxon XPath compiler that
 * execute uses, so init must run first. execute opens a XAM transaction and copies the file into
 * the archive under the transaction id. It then parses that copy, reads header and summary values
 * by XPath from the Invoic root, and records answers in the transaction for the sender and the
 * invoice number. API, IO and Saxon failures are logged and rethrown unchecked.
 */
package nl.veltetra.roe.techdata.tasks;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

import nl.benp.exchanger.io.DocumentReader;
import nl.benp.exchanger.logging.ProcessLogManager;
import nl.benp.exchanger.saxon.ProcessorFactory;
import nl.benp.exchanger.task.AbstractTask;
import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XAM.FieldInfo;
import nl.veltetra.roe.api.XamWrapper;
import nl.knowledgeplaza.util.IOUtil;

import org.apache.logging.log4j.LogManager;

public class processInvoiceOrg extends AbstractTask {
	/**
	 * Path of the incoming invoice, set through setInvoiceFile; it must be set before execute,
	 * which builds a File from it.
	 */
	private String iInvoiceFile = null;
	private XamWrapper iXAM = new XamWrapper();

	/**
	 * Fixed archive directory; each processed invoice is copied here as the transaction id plus
	 * .xml.
	 */
	private File iInvoiceArchive = new File("D:\\data\\roe\\techdata\\invoice_archive");


	private DocumentBuilder saxonDocumentBuilder;
	private XPathCompiler compiler;


	@Override
	public void init() {

		initLog();
		super.init();

		LOGGER = LogManager.getLogger(processInvoiceOrg.class);
		PROCESS_LOGGER = ProcessLogManager.getLogger(processInvoiceOrg.class);
		// The XPath compiler created here is what execute evaluates against, so calling execute
		// without init leaves compiler null.
		Processor processor = ProcessorFactory.getInstance();
		this.saxonDocumentBuilder = processor.newDocumentBuilder();
		this.compiler = processor.newXPathCompiler();

	}

	public void execute() {

		//Local variables
        int lInstanceNr=0; // We take the first instance of the application
		String lProcess = "";
		PROCESS_LOGGER.start(getTaskDescription());
		try {
			PROCESS_LOGGER.start("create transaction", 1);

			int lUserId = -2;
			// The returned transaction id names the archived copy and ties both answers below to
			// this invoice.
			String lGWID = iXAM.createTransaction("Techdata.invoice", lUserId);


			PROCESS_LOGGER.complete("create transaction: " + lGWID, 1);

			PROCESS_LOGGER.start("save xml body to disk", 1);
			File lSourceFile = new File(getInvoiceFile());
			// For example, transaction id G1 gives G1.xml inside the archive directory.
			File lTargetFile = new File(iInvoiceArchive.getAbsolutePath() + File.separator + lGWID + ".xml");
			// The parse below reads this archived copy rather than the source, so the copy has to
			// happen before reading.
			IOUtil.copy(lSourceFile, lTargetFile);
			PROCESS_LOGGER.complete("save xml body to disk", 1);
			
			String lLeverancierName = "Techdata";

			//SANITISE

			PROCESS_LOGGER.start("Sanatise", 1);

			DocumentReader lReader = new DocumentReader();
			// Decodes the archived copy as UTF-8 into a Saxon node tree that the XPath expressions
			// below query.
			XdmNode lInvoiceDoc = lReader.read(lTargetFile.getAbsolutePath(), Charset.forName("UTF-8"));


			PROCESS_LOGGER.complete("Sanatise", 1);
			//VALIDATE
			PROCESS_LOGGER.start("Validate", 1);

			PROCESS_LOGGER.complete("Validate", 1);


			//Extract and update XAM
			PROCESS_LOGGER.start("Extract to BASE data", 1);
			PROCESS_LOGGER.start("Create answers", 2);

			//Extract Invoice numbers and write the answers
			Map<String, String> lMapping = new HashMap<>();
			lMapping.put("/Invoic/InvoiceNumber", "InvoiceNumber");
			lMapping.put("/Invoic/InvoiceDate", "InvoiceDate");

			// The paths below are relative to the Invoic root element.
			lInvoiceDoc = (XdmNode) compiler.evaluateSingle("/Invoic", lInvoiceDoc);

			//Header
			XdmItem lInvoiceNumberNode = compiler.evaluateSingle("InvoiceNumber", lInvoiceDoc);
			XdmItem lInvoiceDate = compiler.evaluateSingle("InvoiceDate", lInvoiceDoc);
			XdmItem lCurrency = compiler.evaluateSingle("@Currency", lInvoiceDoc);
			XdmItem lUCO = compiler.evaluateSingle("Reference/CustPO", lInvoiceDoc);
			
			//Details
			XdmItem lLines = compiler.evaluateSingle("Body/Line", lInvoiceDoc);

			//Summary
			XdmItem lTotalTax = compiler.evaluateSingle("Summary/Taxes/TaxAmount", lInvoiceDoc);
			XdmItem lTotalAmount = compiler.evaluateSingle("Summary/InvoiceAmounts/Amount[@Type='EndTotal']", lInvoiceDoc);
			XdmItem lDiscountGiven = compiler.evaluateSingle("Summary/CashDiscount/Amount", lInvoiceDoc);
			XdmItem lCharges = compiler.evaluateSingle("Summary/Amount", lInvoiceDoc);

			// Field metadata for the INVOICE form at instance 0, which createAnswer needs to know
			// which field each value fills.
			FieldInfo lSenderInfo = iXAM.getFieldInfo("INVOICE", "Sender", lInstanceNr);
			FieldInfo lInvoiceNumberInfo = iXAM.getFieldInfo("INVOICE", "InvoiceNumber", lInstanceNr);
			FieldInfo lInvoiceDateInfo = iXAM.getFieldInfo("INVOICE", "InvoiceDate", lInstanceNr);
			FieldInfo lUCOInfo = iXAM.getFieldInfo("INVOICE", "Reference", lInstanceNr);
			FieldInfo lChargesInfo = iXAM.getFieldInfo("INVOICE", "Charges", lInstanceNr);
			FieldInfo lDiscountsInfo = iXAM.getFieldInfo("INVOICE", "Discounts", lInstanceNr);
			FieldInfo lInvoiceNumberBaseInfo = iXAM.getFieldInfo("INVOICE", "InvoiceNumber", lInstanceNr);
			FieldInfo lTotalTaxAmountInfo = iXAM.getFieldInfo("INVOICE", "Totals.TaxAmount", lInstanceNr);
			FieldInfo lTotalInvoiceAmtInfo = iXAM.getFieldInfo("INVOICE", "Totals.InvoiceAmount", lInstanceNr);
			FieldInfo lTotalDiscountAmountInfo = iXAM.getFieldInfo("INVOICE", "Totals.DiscountAmount", lInstanceNr);
			FieldInfo lTotalChargeAmountInfo = iXAM.getFieldInfo("INVOICE", "Totals.ChargeAmount", lInstanceNr);

			
			
			// The sender answer is the fixed supplier name, not a value read from the document.
			iXAM.createAnswer(lGWID, lLeverancierName, "", lSenderInfo, null, null);
			
			// Relies on the document having an InvoiceNumber element under Invoic; its string
			// value becomes the invoice number answer.
			iXAM.createAnswer(lGWID, lInvoiceNumberNode.getStringValue(), "", lInvoiceNumberInfo, null, null);
			


		} catch (ApiException | IOException | SaxonApiException e) {
			// Wrapping in RuntimeException stops the task; the step logs started above are then
			// left without a matching complete call.
			LOGGER.error("Techdata invoice error", e);
			throw new RuntimeException("Techdata invoice error", e);
		}

    	
		// Reached only when every step above succeeded.
		PROCESS_LOGGER.complete(getTaskDescription());
	}
	
	  /**
	   * getTaskDescription method: get the process description
	   * @return String 
	   */
	  @Override
	  public String getTaskDescription() {
	    return "Process Techdata invoice";
	  }

	public String getInvoiceFile() {
		return iInvoiceFile;
	}

	public void setInvoiceFile(String pInvoiceFile) {
		iInvoiceFile = pInvoiceFile;
	}

}
