/*
 * Applies an incoming XML message to an existing order and its lines inside one XamWrapper
 * transaction, with subclasses supplying the type, target, XPath expressions and field mappings.
 * work creates the transaction, reads the file and optionally validates it against a schema. It
 * then looks up the order by the reference its XPath selects, runs ExtractBaseData for the ORDER
 * table, matches each selected line by reference or backend id and runs it for ORDER_LINE. Answers
 * are processed and the transaction committed only after every line succeeded. getOrderId and
 * getOrderStatus expose results of the last run.
 */
package nl.veltetra.roe.tasks;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import nl.benp.exchanger.input.DocumentValidator;
import nl.benp.exchanger.io.DocumentReader;
import nl.benp.exchanger.saxon.ProcessorFactory;
import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XamWrapper;
import nl.veltetra.roe.api.mapping.XamMapping;
import nl.knowledgeplaza.util.JdbcUtil;

public abstract class UpdateOrder extends AbstractTask {
    private int iOrderId;
    private String iFileName;
    private String iXmlSchemaPath;
    /**
     * Replaced by getOrderMappings during work; before any run it is empty, so getOrderStatus
     * returns null.
     */
    private List<XamMapping> iOrderMappings = new ArrayList<>();


    public void setFileName(String pFileName) {
        iFileName = pFileName;
    }

    public void setXmlSchemaPath(String pXmlSchemaPath) {
        iXmlSchemaPath = pXmlSchemaPath;
    }

    public int getOrderId() {
        return iOrderId;
    }

    /**
     * Returns the answer of the first mapping tagged "OrderState" in the last run, or null if no
     * mapping has that tag.
     */
    public String getOrderStatus() {
        // Reads getAnswer from the mapping objects handed to ExtractBaseData, so its value depends
        // on what the last run of work set there.
        return iOrderMappings.stream()
                .filter(m -> m.getTag().equals("OrderState"))
                .findFirst()
                .map(m->m.getAnswer())
                .orElse(null);
    }

    @Override
    protected void work() {
        // Without a file the task counts as complete and no transaction is opened.
        if (iFileName == null) {
            PROCESS_LOGGER.complete(String.format("%s - no file processed", getTaskDescription()));
            return;
        }
        try {
            int lUserId = -2;
            XamWrapper lXAM = new XamWrapper();

            String lCurrentProcess = "Create transaction";
            PROCESS_LOGGER.start(lCurrentProcess, 1);
            // The session id joins target and type with a dot, e.g. target SHOP and type Invoice
            // give SHOP.Invoice.
            String lSessionId = String.format("%s.%s", getTarget(), getType());
            String lTransactionId = lXAM.createTransaction(lSessionId, lUserId);
            LOGGER.debug("Transaction id: {}", lTransactionId);
            PROCESS_LOGGER.complete(lCurrentProcess, 1);

            lCurrentProcess = "Read and parse XML";
            PROCESS_LOGGER.start(lCurrentProcess, 1);
            DocumentReader lReader = new DocumentReader();
            XdmNode lXml = lReader.read(iFileName);
            PROCESS_LOGGER.complete(lCurrentProcess, 1);

            lCurrentProcess = "Validate XML";
            if (iXmlSchemaPath != null) {
                PROCESS_LOGGER.start(lCurrentProcess,1);
                DocumentValidator lValidator = new DocumentValidator(iXmlSchemaPath);
                lValidator.validate(lXml);
                PROCESS_LOGGER.complete(lCurrentProcess,1);
            } else {
                PROCESS_LOGGER.skip(lCurrentProcess + ": no schema available");
            }

            lCurrentProcess = "Extract BASE data from XML";
            PROCESS_LOGGER.start(lCurrentProcess, 1);
            XPathCompiler lCompiler = ProcessorFactory.getInstance().newXPathCompiler();

            // One ExtractBaseData is reused for the order and every line: init and the transaction
            // id are set once, while table, mappings, instance id and item are reset before each
            // execute.
            ExtractBaseData lExtractBaseData = new ExtractBaseData();
            lExtractBaseData.init();
            lExtractBaseData.setIndents(2);
            lExtractBaseData.setTransactionId(lTransactionId);

            // evaluateSingle takes the first item the order reference XPath selects; that
            // reference finds the order whose instance_id becomes the target of the ORDER update.
            String lOrderReference = lCompiler.evaluateSingle(getOrderReferenceXPath(), lXml).getStringValue();
            JdbcUtil.JdbcMap lOrder = lXAM.getOrderByReference(lOrderReference);
            iOrderId = lOrder.getInt("instance_id");

            lExtractBaseData.setTableName("ORDER");
            iOrderMappings = getOrderMappings();
            lExtractBaseData.setMappings(iOrderMappings);
            lExtractBaseData.setInstanceId(iOrderId);
            lExtractBaseData.setItem(lXml);

            lExtractBaseData.execute();

            // The order lines XPath may select zero or more nodes; each is updated with the
            // ORDER_LINE mappings set once before the loop.
            XdmValue lOrderLinesNode = lCompiler.evaluate(getOrderLinesXPath(), lXml);
            if (lOrderLinesNode != null) {
                lExtractBaseData.setTableName("ORDER_LINE");
                lExtractBaseData.setMappings(getOrderLineMappings());
                for (XdmItem lOrderLineNode : lOrderLinesNode) {
                    JdbcUtil.JdbcMap lOrderLine = null;

                    String lOrderRefXPath = getOrderLineReferenceXPath();
                    // A line is matched by its reference first; the backend id XPath is tried only
                    // when no reference XPath is given or the reference lookup returned no line.
                    if (lOrderRefXPath != null) {
                        XdmItem lOrderRefItem = lCompiler.evaluateSingle(lOrderRefXPath, lOrderLineNode);
                        String lOrderLineReference = lOrderRefItem.getStringValue();
                        lOrderLine = lXAM.getOrderLineByReference(iOrderId, lOrderLineReference);
                    }

                    if (lOrderLine == null) {
                        String lBackendIdXPath = getOrderLineBackendIdXPath();
                        if (lBackendIdXPath != null) {
                            XdmItem lOrderLineBackendIdItem = lCompiler.evaluateSingle(lBackendIdXPath, lOrderLineNode);
                            String lOrderLineBackendId = lOrderLineBackendIdItem.getStringValue();
                            lOrderLine = lXAM.getOrderLineByBackendId(iOrderId, lOrderLineBackendId);
                        }
                    }

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Order line: {}", lOrderLine);
                    }

                    int lOrderLineInstanceId = lOrderLine.getInt("instance_id");

                    lExtractBaseData.setInstanceId(lOrderLineInstanceId);
                    lExtractBaseData.setItem(lOrderLineNode);

                    lExtractBaseData.execute();


                }
            }
            PROCESS_LOGGER.complete(lCurrentProcess, 1);

            lCurrentProcess = "Commit transaction";
            PROCESS_LOGGER.start(lCurrentProcess, 1);
            // Answers are processed and the transaction committed only here, after all ORDER and
            // ORDER_LINE updates ran; any earlier ApiException or SaxonApiException skips both.
            lXAM.processAnswer(lTransactionId, lUserId, null);
            lXAM.commitTransaction(lTransactionId);
            LOGGER.debug("Transaction id: {}", lTransactionId);
            PROCESS_LOGGER.complete(lCurrentProcess, 1);
        } catch (ApiException | SaxonApiException e) {
            // The error is logged with target and type before being rethrown wrapped, so callers
            // see an unchecked exception.
            String lErrorMessage = String.format("%s %s error", getTarget(), getType());
            LOGGER.error(lErrorMessage, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getTaskDescription() {
        return String.format("Process %s from %s and update in order(XAM)", getType(), getTarget());
    }

    protected abstract String getType();
    protected abstract String getTarget();
    protected abstract String getOrderReferenceXPath();
    protected abstract List<XamMapping> getOrderMappings();

    protected abstract String getOrderLinesXPath();
    protected abstract String getOrderLineReferenceXPath();
    protected abstract String getOrderLineBackendIdXPath();
    protected abstract List<XamMapping> getOrderLineMappings();

}
