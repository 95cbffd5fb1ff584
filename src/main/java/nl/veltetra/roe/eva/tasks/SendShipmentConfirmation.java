/*
 * Sends a shipment confirmation for one order to EVA as a SHIPMENT message. This task extends the
 * exchanger AbstractTask, is driven through init and execute, and installs loggers named after its
 * own class. execute reads the order header and its lines through XamWrapper and builds one
 * shipment document with a single Shipments entry whose Lines mirror the order lines. It posts
 * that document with SendJsonRequest using the supplier name. Any failure becomes a
 * RuntimeException before the process is marked complete.
 */
package nl.veltetra.roe.eva.tasks;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import nl.benp.exchanger.logging.ProcessLogManager;
import nl.benp.exchanger.task.AbstractTask;
import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XamWrapper;
import nl.veltetra.roe.tasks.http.SendJsonRequest;
import nl.knowledgeplaza.util.JdbcUtil;

import org.apache.logging.log4j.LogManager;

public class SendShipmentConfirmation extends AbstractTask {

    private XamWrapper iXAM;
    /**
     * Stays 0 until setOrderId is called; execute reads it through getOrderId.
     */
    private int iOrderId = 0;
    private String iLeverancierName;

    public SendShipmentConfirmation() {
        iXAM = new XamWrapper();
    }

    /**
     * The loggers are replaced after super.init, so entries from this task appear under its own
     * name.
     */
    @Override
    public void init() {
        initLog();
        super.init();
        LOGGER = LogManager.getLogger(SendShipmentConfirmation.class);
        PROCESS_LOGGER = ProcessLogManager.getLogger(SendShipmentConfirmation.class);
    }

    /**
     * Any exception is rethrown, so the process is marked complete only when the confirmation
     * was sent.
     */
    public void execute() {
        String process = "send shipment confirmation";
        PROCESS_LOGGER.start(process);
        // The order id is read once so that the header and line queries use the same value.
        int lOrderId = getOrderId();
        try {
            //----------------------------------------------------------------------------------------------------- retrieve order
            JdbcUtil.JdbcMap lOrder = retrieveOrder(lOrderId);
            //----------------------------------------------------------------------------------------------------- retrieve order lines
            JdbcUtil.JdbcList lOrderLines = retrieveOrderLines(lOrderId);
            //----------------------------------------------------------------------------------------------------- build JSON request body
            String lJson = buildJsonRequestBody(lOrder, lOrderLines);

            LOGGER.debug(lJson);

            // The request is configured through setters before init and execute. The response is
            // only logged at info level, and its content does not affect the outcome.
            SendJsonRequest lSendJsonRequest = new SendJsonRequest();
            lSendJsonRequest.setIndents(1);
            lSendJsonRequest.setLeverancierName(iLeverancierName);
            lSendJsonRequest.setMessageType("SHIPMENT");
            lSendJsonRequest.setRequestJson(lJson);
            lSendJsonRequest.init();
            lSendJsonRequest.execute();
            LOGGER.info("response: " + lSendJsonRequest.getResponseJson());

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        PROCESS_LOGGER.complete(process);
    }

    private JdbcUtil.JdbcMap retrieveOrder(int pOrderId) throws ApiException {
        //----------------------------------------------------------------------------------------------------- retrieve order
        PROCESS_LOGGER.start("retrieve order",1);
        JdbcUtil.JdbcMap lOrder = iXAM.getOrder(pOrderId);
        PROCESS_LOGGER.complete("retrieve order",1);
        return lOrder;
    }

    private JdbcUtil.JdbcList retrieveOrderLines(int pOrderId) throws ApiException {
        //----------------------------------------------------------------------------------------------------- retrieve order lines
        PROCESS_LOGGER.start("retrieve order lines",1);
        JdbcUtil.JdbcList lOrderLines = iXAM.getOrderLines(pOrderId);
        PROCESS_LOGGER.complete("retrieve order lines",1);
        return lOrderLines;
    }

    private String buildJsonRequestBody(JdbcUtil.JdbcMap pOrder, JdbcUtil.JdbcList pOrderLines) throws JsonProcessingException {
        PROCESS_LOGGER.start("build JSON request body",1);
        ObjectMapper lMapper = new ObjectMapper();
        ObjectNode lCarrierNode = lMapper.createObjectNode();
        lCarrierNode.put("ID",pOrder.getString("carrier_id"));
        lCarrierNode.put("Name",pOrder.getString("carrier_name"));
        ObjectNode lTrackingNode = lMapper.createObjectNode();
        lTrackingNode.put("ID",pOrder.getString("tracking_id"));
        lTrackingNode.put("Link",pOrder.getString("tracking_name"));
        ObjectNode lShipmentNode = lMapper.createObjectNode();
        // Sender is the fixed text ExampleShop rather than a database value.
        lShipmentNode.put("Sender","ExampleShop");
        lShipmentNode.put("Reference",pOrder.getString("reference"));
        lShipmentNode.put("OrderDate",pOrder.getString("order_date"));
        // ShipmentDate comes from the first order line, so at least one line is required; the
        // delivery dates of later lines are ignored.
        lShipmentNode.put("ShipmentDate",pOrderLines.getRecord(0).getString("delivery_date"));
        lShipmentNode.put("CurrencyCode",pOrder.getString("currencycode"));
        ObjectNode lCarrierObj = lMapper.createObjectNode();
        lCarrierObj.put("ID",pOrder.getString("carrier_id"));
        lCarrierObj.put("Name",pOrder.getString("carrier_name"));
        // Carrier is attached at the document root, not inside the shipment entry.
        lShipmentNode.set("Carrier",lCarrierObj);
        // Shipments always holds exactly one entry; its Tracking and Lines are filled below, and
        // it is appended once the loop has finished.
        ArrayNode lShipments = lShipmentNode.putArray("Shipments");
        ObjectNode lShipment = lMapper.createObjectNode();
        ObjectNode lTracking = lMapper.createObjectNode();
        lTracking.put("ID",pOrder.getString("tracking_id"));
        // The Link value is read from the tracking_name column.
        lTracking.put("Link",pOrder.getString("tracking_name"));
        lShipment.set("Tracking", lTracking);
        ArrayNode lOrderLinesNode = lShipment.putArray("Lines");
        for (int i=0; i< pOrderLines.size(); i++) {
            JdbcUtil.JdbcMap lOrderLine = pOrderLines.getRecord(i);
            ObjectNode lOrderLineNode = lMapper.createObjectNode();
            lOrderLineNode.put("BackendID", lOrderLine.getString("backend_id"));
            lOrderLineNode.put("Barcode", lOrderLine.getString("ean"));
            // Ordered and delivered quantities come from separate columns and are written as JSON
            // integers.
            lOrderLineNode.put("OrderedQuantity", lOrderLine.getInt("quantity_ordered"));
            lOrderLineNode.put("DeliveredQuantity", lOrderLine.getInt("delivered_quantity"));
            lOrderLinesNode.add(lOrderLineNode);
        }
        lShipments.add(lShipment);
        PROCESS_LOGGER.complete("build JSON request body",1);
        return lMapper.writeValueAsString(lShipmentNode);
    }

    @Override
    public String getTaskDescription() {
        return "Send shipment confirmation to EVA";
    }

    public int getOrderId() {
        return iOrderId;
    }

    public void setOrderId(int pOrderId) {
        iOrderId = pOrderId;
    }

    public void setLeverancierName(String pLeverancierName) throws ApiException {
        // Only the name is stored here; it is handed to SendJsonRequest during execute.
        iLeverancierName = pLeverancierName;
    }
}
