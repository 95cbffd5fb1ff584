/*
 * Configures the UpdateOrder base for Amacom shipment confirmations by supplying a type name and a
 * target. Every XPath, every mapping list and the implementing class are returned as null.
 */
package nl.veltetra.roe.api.amacom.tasks;

import java.util.List;

import nl.veltetra.roe.api.mapping.XamMapping;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.UpdateOrder;

/**
 * Upsert shipment confirmation in Roe for Amacom.
 * 
 */
public class RetrieveShipmentConfirmation extends UpdateOrder {
	
	@Override
	protected String getType() {
		return "ShipmentConfirmation";
	}

	@Override
	protected String getTarget() {
		return "Amacom";
	}
	
	/**
	 * The base class receives null from this method and from each of the lookups below, because
	 * only getType and getTarget return values here.
	 */
	@Override
	protected String getOrderReferenceXPath() {
		return null;
	}

	@Override
	protected List<XamMapping> getOrderMappings() {
		return null;
	}

	@Override
	protected String getOrderLinesXPath() {
		return null;
	}

	@Override
	protected String getOrderLineReferenceXPath() {
		return null;
	}

	@Override
	protected String getOrderLineBackendIdXPath() {
		return null;
	}

	@Override
	protected List<XamMapping> getOrderLineMappings() {
		return null;
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return null;
	}
	
}
