/*
 * Reads an order JSON file and stores it as answers in an XAM transaction, then hands the result
 * to a sender-specific order writer. Header fields go in as instance 0, each element of the Lines
 * array goes in as a further instance, and six fields of every line are set to "0". The steps run
 * in this order: create the transaction, write the answers, processAnswer, commit, then writeOrder
 * with the id that processAnswer returned. The response is JSON holding the transaction id and the
 * request as parsed. Any ApiException, IO or JSON failure is rethrown as a RuntimeException.
 */
package nl.veltetra.roe.eva.pipelines;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XAM.FieldInfo;
import nl.veltetra.roe.api.XamWrapper;
import nl.veltetra.roe.api.amacom.tasks.AmacomWriteOrder;
import nl.veltetra.roe.api.dimass.tasks.DimassWriteOrder;
import nl.veltetra.roe.api.jobaleisure.tasks.JobaLeisureWriteOrder;
import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.WriteOrder;
import nl.veltetra.roe.techdata.tasks.TechdataWriteOrder;
import nl.veltetra.roe.thimbletoys.tasks.ThimbletoysWriteOrder;
import nl.veltetra.roe.vepabins.tasks.VepaBinsWriteOrder;
import nl.knowledgeplaza.util.JdbcUtil;

import org.apache.http.entity.ContentType;

public class ProcessOrder extends AbstractPipeline
{
	private XamWrapper iXAM = new XamWrapper();
	private ObjectMapper iMapper = new ObjectMapper();

	public ProcessOrder()
	{
		super();
	}

	@Override
	public String getTaskDescription()
	{
		return "Process order from EVA";
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass()
	{
		return ProcessOrder.class;
	}

	@Override
	protected void work()
	{
		int lUserId = -2;
		String lTarget = "EVA";
		String lType = "ORDER";
		// Gives the session id "EVA.ORDER".
		String lSessionId = String.format("%s.%s", lTarget, lType);

		String lGWID;
		try
		{
			lGWID = iXAM.createTransaction(lSessionId, lUserId);
		}
		catch (ApiException e)
		{
			throw new RuntimeException(e);
		}

		JsonNode lOrderData;
		try
		{
			lOrderData = iMapper.readTree(new File(getFilename()));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}

		try
		{
			// Instance 0 is the order header. Lines are numbered from 1 in array order, so three
			// lines get 1, 2 and 3.
			int lNewInstanceNumber = 0;
			processTree(lOrderData, null, lGWID, lType, lNewInstanceNumber, null);

			// Looked up at the header instance. Its field is passed as the parent instance of
			// every answer for a line, which ties the lines to the order.
			FieldInfo lLinesInfo = iXAM.getFieldInfo(lType, "Lines", lNewInstanceNumber);

			JsonNode lOrderLinesNode = lOrderData.get("Lines");
			// A missing or non-array Lines still lets the header be processed and committed. The
			// header pass never writes Lines itself, because processTree skips arrays.
			if (lOrderLinesNode != null && lOrderLinesNode.isArray())
			{
				ArrayNode lOrderLines = (ArrayNode) lOrderLinesNode;
				for (int i = 0; i < lOrderLines.size(); i++)
				{
					JsonNode lOrderLine = lOrderLines.get(i);
					lNewInstanceNumber++;
					processTree(lOrderLine, null, lGWID, "ORDER_LINE", lNewInstanceNumber, lLinesInfo.getField());

					// These six answers are created after processTree. A line that also carries
					// one of these keys gets both its JSON value and the "0", with the "0" written
					// last.
					FieldInfo lPriceInTaxInfo = iXAM.getFieldInfo("ORDER_LINE", "UnitPriceInTax", lNewInstanceNumber);
					iXAM.createAnswer(lGWID, "0", null, lPriceInTaxInfo, lLinesInfo.getField());

					FieldInfo lTaxInfo = iXAM.getFieldInfo("ORDER_LINE", "TaxPercentage", lNewInstanceNumber);
					iXAM.createAnswer(lGWID, "0", null, lTaxInfo, lLinesInfo.getField());

					FieldInfo lTotalAmountInfo = iXAM.getFieldInfo("ORDER_LINE", "TotalAmount", lNewInstanceNumber);
					iXAM.createAnswer(lGWID, "0", null, lTotalAmountInfo, lLinesInfo.getField());

					FieldInfo lBackOrderInfo = iXAM.getFieldInfo("ORDER_LINE", "BackOrderQuantity", lNewInstanceNumber);
					iXAM.createAnswer(lGWID, "0", null, lBackOrderInfo, lLinesInfo.getField());

					FieldInfo lCancelledInfo = iXAM.getFieldInfo("ORDER_LINE", "CancelledQuantity", lNewInstanceNumber);
					iXAM.createAnswer(lGWID, "0", null, lCancelledInfo, lLinesInfo.getField());

					FieldInfo lDeliveredInfo = iXAM.getFieldInfo("ORDER_LINE", "DeliveredQuantity", lNewInstanceNumber);
					iXAM.createAnswer(lGWID, "0", null, lDeliveredInfo, lLinesInfo.getField());

				}
			}

			// Commit precedes writeOrder, so the writer loads the order by this id after the
			// answers have been committed.
			int lOrderId = iXAM.processAnswer(lGWID, lUserId, null);
			iXAM.commitTransaction(lGWID);
			// A missing Target makes get return null and throws NullPointerException. A non-text
			// Target passes null, which the switch in writeOrder rejects with
			// NullPointerException.
			writeOrder(lOrderData.get("Target").textValue(), lOrderId);
		}
		catch (ApiException e)
		{
			throw new RuntimeException(e);
		}
		ObjectNode lResponse = iMapper.createObjectNode();

		lResponse.put("GWID", lGWID);
		lResponse.set("request", lOrderData);

		try
		{
			setResponse(iMapper.writeValueAsBytes(lResponse));
			setResponseContentType(ContentType.APPLICATION_JSON);
		}
		catch (JsonProcessingException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes each scalar field of an object as an answer, recursing into nested objects and
	 * skipping arrays. Only the direct parent's name prefixes a tag:
	 * {"Customer":{"Address":{"City":"X"}}} yields tag "Address.City". The first argument must be
	 * an object, or the cast throws ClassCastException.
	 */
	public void processTree(JsonNode pOrderData, String pParentName, String pTrxId, String pContextCode, int pNewInstanceNumber, String pParentInstance) throws ApiException
	{
		ObjectNode lOrderObject = (ObjectNode) pOrderData;
		Iterator<Map.Entry<String, JsonNode>> iterator = lOrderObject.fields();
		while (iterator.hasNext())
		{
			Map.Entry<String, JsonNode> entry = iterator.next();
			String field = entry.getKey();
			JsonNode value = entry.getValue();
			if (value instanceof ObjectNode)
			{
				processTree(value, field, pTrxId, pContextCode, pNewInstanceNumber, pParentInstance);
			}
			else if (value instanceof ArrayNode)
			{
				LOGGER.info("skip " + field);
				continue;
			}
			else
			{
				String lTag = (pParentName != null) ? pParentName + "." + field : field;
				FieldInfo lInfo = iXAM.getFieldInfo(pContextCode, lTag, pNewInstanceNumber);
				if (LOGGER.isDebugEnabled())
					LOGGER.debug(lTag + " -> " + value.toString() + " xam field: " + (lInfo != null ? lInfo.toString() : "Not found"));
				// asText turns a JSON null into the text "null", and that text is stored like any
				// other value.
				iXAM.createAnswer(pTrxId, value.asText(), null, lInfo, pParentInstance);
			}
		}
	}

	/**
	 * Chooses the writer by an exact, case-sensitive match on the sender name, and logs and throws
	 * for an unknown sender. It then loads the order and its lines by instance id, gives them to
	 * the writer, and runs init followed by execute.
	 */
	public void writeOrder(String pSender, int pInstanceId) throws ApiException
	{
		WriteOrder lWriteOrder;
		switch (pSender)
		{
		case "Amacom":
			lWriteOrder = new AmacomWriteOrder();
			break;
		case "JobaLeisure":
			lWriteOrder = new JobaLeisureWriteOrder();
			break;
		case "Dimass":
			lWriteOrder = new DimassWriteOrder();
			break;
		case "Thimbletoys":
			lWriteOrder = new ThimbletoysWriteOrder();
			break;
		case "TechData":
			lWriteOrder = new TechdataWriteOrder();
			break;
		case "VepaBins":
			lWriteOrder = new VepaBinsWriteOrder();
			break;
		default:
			String errorMessage = String.format("Could not resolve WriteOrder task for sender: %s", pSender);
			LOGGER.error(errorMessage);
			throw new RuntimeException(errorMessage);
		}

		JdbcUtil.JdbcMap lOrder = iXAM.getOrder(pInstanceId);
		JdbcUtil.JdbcList lOrderLines = iXAM.getOrderLines(pInstanceId);

		lWriteOrder.setOrder(lOrder);
		lWriteOrder.setOrderLines(lOrderLines);
		lWriteOrder.init();
		lWriteOrder.execute();
	}
}
