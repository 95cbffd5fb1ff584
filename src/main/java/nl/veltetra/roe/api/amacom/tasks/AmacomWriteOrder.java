/*
 * Builds the JSON dropshipment request that WriteOrder sends for Amacom, and returns it as a
 * string. The order map supplies the reference and the ship-to address under "shipment". Each
 * order line adds one object to the "products" array. Jackson then serializes the whole tree in
 * one call.
 */
package nl.veltetra.roe.api.amacom.tasks;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import nl.veltetra.roe.tasks.WriteOrder;
import nl.knowledgeplaza.util.JdbcUtil;

/**
 * Write order to json Document.
 * 
 */
public class AmacomWriteOrder extends WriteOrder {
	
	public AmacomWriteOrder() {
		// "Amacom" is the name this writer hands to the WriteOrder constructor.
		super("Amacom");
	}

	@Override
	protected String createDocument(JdbcUtil.JdbcMap pOrder, JdbcUtil.JdbcList pOrderLines, JdbcUtil.JdbcMap pOrderConfig) {
	    ObjectMapper lJsonMapper = new ObjectMapper();
	    ObjectNode lOrderNode = lJsonMapper.createObjectNode();
	    lOrderNode.put("reference", pOrder.getString("reference"));
		lOrderNode.put("type", "dropshipment");
		ObjectNode lShipmentNode = lOrderNode.putObject("shipment");
		lShipmentNode.put("first_name", pOrder.getString("sh_addressed_to"));
		lShipmentNode.put("street", pOrder.getString("sh_street"));
		// Because getInt is used, house_number is written as a JSON number rather than a string.
		lShipmentNode.put("house_number", pOrder.getInt("sh_houseno"));
		lShipmentNode.put("city", pOrder.getString("sh_city"));
		lShipmentNode.put("postal_code", pOrder.getString("sh_zipcode"));
		lShipmentNode.put("country", pOrder.getString("sh_country"));
		ArrayNode lProductsNode = lOrderNode.putArray("products");
		// Products keep the order of pOrderLines, so an order with no lines still produces
		// "products": [].
		for (int i = 0; i < pOrderLines.size(); i++) {
			JdbcUtil.JdbcMap lOrderLine = pOrderLines.get(i);
			ObjectNode lProductNode = lProductsNode.addObject();
			lProductNode.put("product_id", lOrderLine.getString("backend_id"));
			lProductNode.put("amount", lOrderLine.getInt("quantity_ordered"));
		}
		String lDocument = null;
		try {
			lDocument = lJsonMapper.writeValueAsString(lOrderNode);
		} catch (JsonProcessingException e) {
			// If serialization fails, the stack trace is printed and the method returns null in
			// place of a document.
			e.printStackTrace();
		}
		
		return lDocument;
	}
	
}
