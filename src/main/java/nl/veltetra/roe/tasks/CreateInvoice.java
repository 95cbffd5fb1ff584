/*
 * Loads one invoice XML file into XAM as answers inside a single transaction, then commits it and
 * stores the resulting invoice id. Subclasses supply the type and target names. For each level
 * they also supply an XPath that selects the nodes and the mappings that turn a node into answers.
 * The levels are the invoice, invoice charges and discounts, lines, and line charges and
 * discounts. work drives one reused ExtractBaseData subtask through every level, switching its
 * table, mappings, item, instance number and parent before each execute.
 */
package nl.veltetra.roe.tasks;

import java.io.File;
import java.util.List;

import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import nl.benp.exchanger.input.DocumentValidator;
import nl.benp.exchanger.io.DocumentReader;
import nl.benp.exchanger.saxon.ProcessorFactory;
import nl.veltetra.roe.api.XAM.FieldInfo;
import nl.veltetra.roe.api.XamWrapper;
import nl.veltetra.roe.api.mapping.XamMapping;

public abstract class CreateInvoice extends AbstractTask {

	/**
	 * Path of the invoice XML; while it is null, work imports nothing.
	 */
	private String iFileName;
	private String iXmlSchemaPath = null;
	/**
	 * Set only after processAnswer succeeds; it stays 0 until then.
	 */
	private int iInvoiceId;
	
	public int getInvoiceId() {
		return iInvoiceId;
	}
	
	@Override
	public String getTaskDescription() {
		return String.format("Process %s from %s and create invoice(XAM)", this.getType(), this.getTarget());
	}
	
	@Override
	protected void work() {
		// If there is no file specified, there is nothing to do for this invoice type.
		if (iFileName == null) {
			// Logged as complete rather than failed, so a missing file is a normal outcome for an
			// invoice type.
			PROCESS_LOGGER.complete(String.format("%s - no file processed", getTaskDescription()));
			return;
		}
		
		try {
			// The base user id is -2.
			int lUserId = -2;
			
			// Counter value for the tags that allow for multiple instances (e.g. Lines, 
			// Charges, Discounts). InvoiceLine is counted as well, InvoiceLineCharge and 
			// InvoiceLineDiscount continue counting after the last line counter.
			int lNewInstanceNr = 0;
			
			XamWrapper lXAM = new XamWrapper();
			
			String lCurrentProcess;
			
			lCurrentProcess = "Create transaction";
			PROCESS_LOGGER.start(lCurrentProcess, 1);
			// The session id joins target and type with a dot.
			String lSessionId = String.format("%s.%s", getTarget(), getType());
			// Every answer created below is filed under this transaction id. The transaction is
			// committed only after all levels are extracted.
			String lTransactionId = lXAM.createTransaction(lSessionId, lUserId);
			LOGGER.debug("Transaction id: {}", lTransactionId);
			PROCESS_LOGGER.complete(lCurrentProcess, 1);
			
			lCurrentProcess = "Read and parse XML";
			PROCESS_LOGGER.start(lCurrentProcess, 1);
			DocumentReader lReader = new DocumentReader();
			// The path is made absolute before reading, so a relative path resolves against the
			// working directory.
			XdmNode lXml = lReader.read(new File(iFileName).getAbsolutePath());
			PROCESS_LOGGER.complete(lCurrentProcess, 1);
			
			lCurrentProcess = "Validate XML";
			// Without a schema, the step is logged as skipped and the document is used
			// unvalidated.
			if (iXmlSchemaPath != null) {
				PROCESS_LOGGER.start(lCurrentProcess, 1);
				DocumentValidator lValidator = new DocumentValidator(iXmlSchemaPath);
				lValidator.validate(lXml);
				PROCESS_LOGGER.complete(lCurrentProcess, 1);
			}
			else
				PROCESS_LOGGER.skip(lCurrentProcess + ": no schema file");
			
			lCurrentProcess = "Extract BASE data from XML";
			PROCESS_LOGGER.start(lCurrentProcess, 1);
			
			// For more convenient use of XPath expressions in both the implementing class and
			// the added subtask, get a reusable XPath compiler.
			XPathCompiler lCompiler = ProcessorFactory.getInstance().newXPathCompiler();
			
			// Import the BASE data at invoice level.
			ExtractBaseData lExtractBaseData = new ExtractBaseData();
			// init must come first because it creates the subtask's XAM wrapper and XPath
			// compiler. Indent 2 nests its log entries under this step.
			lExtractBaseData.init();
			lExtractBaseData.setIndents(2);
			lExtractBaseData.setTransactionId(lTransactionId);
			lExtractBaseData.setTableName("INVOICE");
			lExtractBaseData.setMappings(getInvoiceMappings());
			// The invoice itself uses instance number 0, and every later node takes the next
			// number.
			lExtractBaseData.setNewInstanceNr(lNewInstanceNr);
			lExtractBaseData.setItem(lXml);
			lExtractBaseData.execute();
			
			// Looked up for the invoice row at instance 0. These become the parent references for
			// invoice-level charges, discounts and lines.
			FieldInfo lChargeInfo   = lExtractBaseData.getFieldInfo("Charges");
			FieldInfo lDiscountInfo = lExtractBaseData.getFieldInfo("Discounts");
			FieldInfo lLineInfo     = lExtractBaseData.getFieldInfo("Lines");

			
			// Get the charges at invoice level
			if (this.getInvoiceChargeXPath() != null) {
				XdmValue lChargeNode = lCompiler.evaluate(this.getInvoiceChargeXPath(), lXml);
				if (lChargeNode != null) {
					lExtractBaseData.setTableName("INVOICE_CHARGE");
					lExtractBaseData.setMappings(getInvoiceChargeMappings());
					// Each charge node gets a fresh instance number, and the parent is set again
					// before every execute.
					for (XdmItem lLineNode : lChargeNode) {
						lNewInstanceNr ++;
						lExtractBaseData.setNewInstanceNr(lNewInstanceNr);
						lExtractBaseData.setParentInstance(lChargeInfo.getField());
						lExtractBaseData.setItem(lLineNode);
						lExtractBaseData.execute();
					}
				}
			}
			
			// Get the discounts at invoice level
			if (this.getInvoiceDiscountXPath() != null) {
				XdmValue lDiscountNode = lCompiler.evaluate(this.getInvoiceDiscountXPath(), lXml);
				if (lDiscountNode != null) {
					lExtractBaseData.setTableName("INVOICE_DISCOUNTS");
					lExtractBaseData.setMappings(getInvoiceDiscountMappings());
					for (XdmItem lLineNode : lDiscountNode) {
						lNewInstanceNr ++;
						lExtractBaseData.setNewInstanceNr(lNewInstanceNr);
						lExtractBaseData.setParentInstance(lDiscountInfo.getField());
						lExtractBaseData.setItem(lLineNode);
						lExtractBaseData.execute();
					}
				}
			}
			
			// Iterate over all invoice lines
			XdmValue lInvoiceLineNode = lCompiler.evaluate(this.getInvoiceLineXPath(), lXml);
			if (lInvoiceLineNode != null) {
				for (XdmItem lLineNode : lInvoiceLineNode) {
					// The table and mappings are reset on every line because the line charge and
					// discount steps below switch them.
					lExtractBaseData.setTableName("INVOICE_LINE");
					lExtractBaseData.setMappings(getInvoiceLineMappings());
					lNewInstanceNr ++;
					lExtractBaseData.setNewInstanceNr(lNewInstanceNr);
					lExtractBaseData.setParentInstance(lLineInfo.getField());
					lExtractBaseData.setItem(lLineNode);
					lExtractBaseData.execute();
					
					// Read after the line's execute, while the subtask still holds this line's
					// instance number. They therefore refer to the current line and become the
					// parent of its charges and discounts.
					FieldInfo lLineChargeInfo   = lExtractBaseData.getFieldInfo("Charges");
					FieldInfo lLineDiscountInfo = lExtractBaseData.getFieldInfo("Discounts");
					
					// Get the charges at invoice line level.
					if (this.getInvoiceLineChargeXPath() != null) {
						// Evaluated with the line node as context, so this XPath is resolved
						// relative to each line.
						XdmValue lLineChargeNode = lCompiler.evaluate(this.getInvoiceLineChargeXPath(), lLineNode);
						if (lLineChargeNode != null) {
							lExtractBaseData.setTableName("INVOICE_LINE_CHARGE");
							lExtractBaseData.setMappings(getInvoiceLineChargeMappings());
							for (XdmItem lChargeLineNode : lLineChargeNode) {
								// update counter and set the parent again to establish the relation.
								lNewInstanceNr ++;
								lExtractBaseData.setNewInstanceNr(lNewInstanceNr);
								lExtractBaseData.setParentInstance(lLineChargeInfo.getField());
								lExtractBaseData.setItem(lChargeLineNode);
								lExtractBaseData.execute();
							}
						}
					}
					
					// Get the discounts at invoice line level.
					if (this.getInvoiceLineDiscountXPath() != null) {
						XdmValue lLineDiscountNode = lCompiler.evaluate(this.getInvoiceLineDiscountXPath(), lLineNode);
						if (lLineDiscountNode != null) {
							lExtractBaseData.setTableName("INVOICE_LINE_DISCOUNT");
							lExtractBaseData.setMappings(getInvoiceLineDiscountMappings());
							for (XdmItem lDiscountLineNode : lLineDiscountNode) {
								lNewInstanceNr ++;
								lExtractBaseData.setNewInstanceNr(lNewInstanceNr);
								lExtractBaseData.setParentInstance(lLineDiscountInfo.getField());
								lExtractBaseData.setItem(lDiscountLineNode);
								lExtractBaseData.execute();
							}
						}
					}
				}
			}
			PROCESS_LOGGER.complete(lCurrentProcess, 1);

			lCurrentProcess = "Commit transaction";
			PROCESS_LOGGER.start(lCurrentProcess, 1);
			
			// Process the answers and commit the transaction
			iInvoiceId = lXAM.processAnswer(lTransactionId, lUserId, null);
			lXAM.commitTransaction(lTransactionId);
			LOGGER.debug("Transaction id: {}", lTransactionId);
			
			PROCESS_LOGGER.complete(lCurrentProcess, 1);
		}
		catch (Exception e) {
			// An exception from any step (XAM calls, parsing, validation or extraction) is logged
			// with target and type and rethrown unchecked. commitTransaction is not reached if an
			// earlier step fails.
			String lErrorMessage = String.format("%s %s error", this.getTarget(), this.getType());
			LOGGER.error(lErrorMessage, e);
			throw new RuntimeException(e);
		}

	}

	public void setFileName(String pFileName) {
		this.iFileName = pFileName;
	}
	
	/**
	 * Sets the XML schema used to validate the input; validation is skipped when null.
	 * 
	 * @param pXmlSchemaPath
	 */
	public void setXmlSchemaPath(String pXmlSchemaPath) {
		this.iXmlSchemaPath = pXmlSchemaPath;
	}
	
	/**
	 * Together with getTarget, used in the task description, the session id and the error message.
	 */
	protected abstract String getType();
	protected abstract String getTarget();
	
	protected abstract List<XamMapping> getInvoiceMappings();
	
	/**
	 * Returning null skips invoice-level charges; the other charge and discount XPaths behave the
	 * same way.
	 */
	protected abstract String getInvoiceChargeXPath();
	protected abstract List<XamMapping> getInvoiceChargeMappings();
	
	protected abstract String getInvoiceDiscountXPath();
	protected abstract List<XamMapping> getInvoiceDiscountMappings();
	
	/**
	 * Selects the invoice line nodes and is evaluated against the document root.
	 */
	protected abstract String getInvoiceLineXPath();
	protected abstract List<XamMapping> getInvoiceLineMappings();
	
	protected abstract String getInvoiceLineChargeXPath();
	protected abstract List<XamMapping> getInvoiceLineChargeMappings();
	
	protected abstract String getInvoiceLineDiscountXPath();
	protected abstract List<XamMapping> getInvoiceLineDiscountMappings();
}
