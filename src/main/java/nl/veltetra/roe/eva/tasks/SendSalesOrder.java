/*
 * Sends one sales order to EVA as a SALES_ORDER message. The caller sets the order id and the
 * supplier name. work builds the JSON from the order header, its lines with each line's discounts,
 * and its payments, all read through XamWrapper, and then hands the string to SendJsonRequest.
 * SendJsonRequest is given the supplier name and the message type. The reply is parsed only to
 * decide whether to log success: an unparsable reply or one without an ID raises no error and
 * simply produces no success log.
 */
package nl.veltetra.roe.eva.tasks;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Optional;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XamWrapper;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.http.SendJsonRequest;
import nl.knowledgeplaza.util.JdbcUtil;

public class SendSalesOrder extends AbstractTask {

    /**
     * The wrapper is created per task instance and serves every query in buildJsonRequestBody.
     */
    private XamWrapper iXAM = new XamWrapper();
    /**
     * Keys the header, line and payment queries; it is 0 until setSalesOrderId is called.
     */
    private int iSalesOrderId;
    /**
     * Passed to SendJsonRequest together with the message type.
     */
    private String iLeverancierName;

    public int getSalesOrderId() {
        return iSalesOrderId;
    }

    public void setSalesOrderId(int pSalesOrderId) {
        iSalesOrderId = pSalesOrderId;
    }

    public void setLeverancierName(String pLeverancierName) {
        iLeverancierName = pLeverancierName;
    }

    /**
     * Database and serialization failures are rethrown, so the task fails when nothing was sent.
     */
    @Override
    protected void work() {
        try {
            //----------------------------------------------------------------------------------------------------- build JSON request body
            String lJson = buildJsonRequestBody();

            LOGGER.debug(lJson);

            // SendJsonRequest is configured through setters, then init and execute are called, and
            // the response is read only after execute.
            SendJsonRequest lSendJsonRequest = new SendJsonRequest();
            lSendJsonRequest.setIndents(1);
            lSendJsonRequest.setLeverancierName(iLeverancierName);
            lSendJsonRequest.setMessageType("SALES_ORDER");
            lSendJsonRequest.setRequestJson(lJson);
            lSendJsonRequest.init();
            lSendJsonRequest.execute();
            String lResponse = lSendJsonRequest.getResponseJson();
            //---------------------------------------------------------------------------------------------------- analyse response
            if (salesOrderSaved(lResponse)) {
                LOGGER.info("sales order successfully saved");
            }
        } catch (JsonProcessingException | ApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true when the response parses and has an ID member whose text is not null. For
     * example, {"ID":"123"} gives true, while {} or unparsable text gives false; on a parse error
     * the stack trace is printed and the node stays null.
     */
    private boolean salesOrderSaved(String pResponse) {
        ObjectMapper lMapper = new ObjectMapper();
        JsonNode lJsonNode = null;
        try {
            lJsonNode = lMapper.reader().readTree(pResponse);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // asText(null) yields null for a missing ID and Optional.map turns that into an empty
        // Optional, so orElse supplies false; the second map only ever sees non-null text and so
        // yields true.
        return Optional.ofNullable(lJsonNode)
            .map(n->n.path("ID").asText(null))
            .map(t->t!=null)
            .orElse(false);
    }

    private String buildJsonRequestBody() throws ApiException, JsonProcessingException {
        PROCESS_LOGGER.start("build JSON request body", 1);
        ObjectMapper lMapper = new ObjectMapper();
        // The header is a single record; the lines and payments are fetched separately with the
        // same id.
        JdbcUtil.JdbcMap lSalesOrder = iXAM.getSalesOrder(iSalesOrderId);
        ObjectNode lSalesOrderNode = lMapper.createObjectNode();
        lSalesOrderNode.put("BackendID", lSalesOrder.getString("so_backend_id"));
        // CreationTime is passed through exactly as stored in the database, with no date
        // formatting applied.
        lSalesOrderNode.put("CreationTime", lSalesOrder.getString("so_creation_time"));
        lSalesOrderNode.put("CurrencyID", lSalesOrder.getString("so_currency_code"));
        // putObject creates and attaches the child in one step, so fields added to it afterwards
        // appear in the output.
        ObjectNode lSalesOrderCustomerNode = lSalesOrderNode.putObject("Customer");
        lSalesOrderCustomerNode.put("BackendID", lSalesOrder.getString("so_cust_backend_id"));
        lSalesOrderCustomerNode.put("FirstName", lSalesOrder.getString("so_cust_firstname"));
        lSalesOrderCustomerNode.put("LastName", lSalesOrder.getString("so_cust_lastname"));
        lSalesOrderCustomerNode.put("EmailAddress", lSalesOrder.getString("so_cust_email"));
        lSalesOrderCustomerNode.put("PhoneNumber", lSalesOrder.getString("so_cust_phone"));
        lSalesOrderCustomerNode.put("LanguageID", lSalesOrder.getString("so_cust_language"));
        ObjectNode lSalesOrderShippingAddressNode = lSalesOrderNode.putObject("ShippingAddress");
        lSalesOrderShippingAddressNode.put("AddressedTo", lSalesOrder.getString("so_sh_addressed_to"));
        lSalesOrderShippingAddressNode.put("ZipCode", lSalesOrder.getString("so_sh_zipcode"));
        lSalesOrderShippingAddressNode.put("HouseNumber", lSalesOrder.getString("so_sh_houseno"));
        lSalesOrderShippingAddressNode.put("Street", lSalesOrder.getString("so_sh_street"));
        lSalesOrderShippingAddressNode.put("City", lSalesOrder.getString("so_sh_city"));
        lSalesOrderShippingAddressNode.put("CountryID", lSalesOrder.getString("so_sh_country"));
        lSalesOrderShippingAddressNode.put("Region", lSalesOrder.getString("so_sh_region"));
        lSalesOrderNode.set("ShippingAddress", lSalesOrderShippingAddressNode);
        ObjectNode lSalesOrderBillingAddressNode = lSalesOrderNode.putObject("BillingAddress");
        lSalesOrderBillingAddressNode.put("AddressedTo", lSalesOrder.getString("so_bill_addressed_to"));
        lSalesOrderBillingAddressNode.put("ZipCode", lSalesOrder.getString("so_bill_zipcode"));
        lSalesOrderBillingAddressNode.put("HouseNumber", lSalesOrder.getString("so_bill_houseno"));
        lSalesOrderBillingAddressNode.put("Street", lSalesOrder.getString("so_bill_street"));
        lSalesOrderBillingAddressNode.put("City", lSalesOrder.getString("so_bill_city"));
        lSalesOrderBillingAddressNode.put("CountryID", lSalesOrder.getString("so_bill_country"));
        lSalesOrderBillingAddressNode.put("Region", lSalesOrder.getString("so_bill_region"));

        JdbcUtil.JdbcList lSalesOrderLines = iXAM.getSalesOrderLines(iSalesOrderId);
        ArrayNode lSalesOrderLinesNode = lSalesOrderNode.putArray("Lines");
        for (int i=0; i<lSalesOrderLines.size(); i++) {
            JdbcUtil.JdbcMap lSalesOrderLine = lSalesOrderLines.getRecord(i);
            ObjectNode lSalesOrderLineNode = lMapper.createObjectNode();
            lSalesOrderLineNode.put("BackendID", lSalesOrderLine.getString("sol_backend_id"));
            lSalesOrderLineNode.put("CustomID", lSalesOrderLine.getString("sol_custom_id"));
            // Prices and the tax rate go out as JSON numbers and Quantity as an integer; the
            // remaining line fields are strings.
            lSalesOrderLineNode.put("UnitPriceInTax", lSalesOrderLine.getDouble("sol_unitprice_in_tax"));
            lSalesOrderLineNode.put("TaxRate", lSalesOrderLine.getDouble("sol_taxrate"));
            lSalesOrderLineNode.put("Quantity", lSalesOrderLine.getInt("sol_quantity"));
            lSalesOrderLineNode.put("Description", lSalesOrderLine.getString("sol_description"));
            lSalesOrderLineNode.put("Type", lSalesOrderLine.getString("sol_type"));
            ObjectNode lSalesOrderLineCustomDataNode = lSalesOrderLineNode.putObject("CustomData");
            // Boolean.valueOf is true only for the text "true", ignoring case, so a null or any
            // other value gives false.
            lSalesOrderLineCustomDataNode.put("Giftwrapping", Boolean.valueOf(lSalesOrderLine.getString("sol_cd_gift_wrap")));
            // Discounts are queried once per line, keyed by the line's instance_id; a line without
            // discounts gets an empty Discounts array.
            JdbcUtil.JdbcList lSalesOrderLineDiscounts = iXAM.getSalesOrderLineDiscounts(lSalesOrderLine.getInt("instance_id"));
            ArrayNode lSalesOrderLineDiscountsNode = lSalesOrderLineNode.putArray("Discounts");
            for (int j=0; j<lSalesOrderLineDiscounts.size(); j++) {
                JdbcUtil.JdbcMap lSalesOrderLineDiscount = lSalesOrderLineDiscounts.getRecord(j);
                ObjectNode lSalesOrderLineDiscountNode = lMapper.createObjectNode();
                lSalesOrderLineDiscountNode.put("BackendID", lSalesOrderLineDiscount.getString("sold_backend_id"));
                lSalesOrderLineDiscountNode.put("Description", lSalesOrderLineDiscount.getString("sold_description"));
                lSalesOrderLineDiscountNode.put("Amount", lSalesOrderLineDiscount.getDouble("sold_amount"));
                lSalesOrderLineDiscountsNode.add(lSalesOrderLineDiscountNode);
            }
            lSalesOrderLinesNode.add(lSalesOrderLineNode);
        }
        // Payments are keyed by the order id; the Data value is copied through as the stored
        // string.
        JdbcUtil.JdbcList lSalesOrderPayments = iXAM.getSalesOrderPayments(iSalesOrderId);
        ArrayNode lSalesOrderPaymentsNode = lSalesOrderNode.putArray("Payments");
        for (int i=0; i<lSalesOrderPayments.size(); i++) {
            JdbcUtil.JdbcMap lSalesOrderPayment = lSalesOrderPayments.getRecord(i);
            ObjectNode lSalesOrderPaymentNode = lMapper.createObjectNode();
            lSalesOrderPaymentNode.put("BackendID", lSalesOrderPayment.getString("sop_backend_id"));
            lSalesOrderPaymentNode.put("Method", lSalesOrderPayment.getString("sop_method"));
            lSalesOrderPaymentNode.put("Amount", lSalesOrderPayment.getDouble("sop_amount"));
            lSalesOrderPaymentNode.put("Data", lSalesOrderPayment.getString("sop_data"));
            lSalesOrderPaymentsNode.add(lSalesOrderPaymentNode);
        }
        // Jackson keeps insertion order, so ShippingInformation and CustomData follow Lines and
        // Payments in the JSON. The shipping information comes from the header record, not from a
        // separate query.
        ObjectNode lSalesOrderShippingInformationNode = lSalesOrderNode.putObject("ShippingInformation");
        lSalesOrderShippingInformationNode.put("UnitPriceInTax", lSalesOrder.getDouble("so_sh_info_unitprice"));
        lSalesOrderShippingInformationNode.put("TaxRate", lSalesOrder.getDouble("so_sh_info_taxrate"));
        lSalesOrderShippingInformationNode.put("Method", lSalesOrder.getString("so_sh_info_method"));
        ObjectNode lSalesOrderCustomDataNode = lSalesOrderNode.putObject("CustomData");
        lSalesOrderCustomDataNode.put("GreetingCard", lSalesOrder.getString("so_cd_greeting"));
        // The step is marked complete before serialisation, so a JsonProcessingException is thrown
        // after the step has already been completed.
        PROCESS_LOGGER.complete("build JSON request body", 1);
        return lMapper.writeValueAsString(lSalesOrderNode);
    }

    @Override
    public String getTaskDescription() {
        return "Send sales order to EVA";
    }

    @Override
    protected Class<? extends AbstractTask> getImplementingClass() {
        return SendSalesOrder.class;
    }

}
