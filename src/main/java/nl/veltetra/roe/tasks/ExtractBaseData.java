/*
 * Turns one XML node into XAM answers for a single table. For each mapping it extracts a value
 * from the node and, when there is one, looks up the field info and creates an answer in the
 * configured transaction. Callers set the table, mappings, item, transaction, instance number and
 * parent before each execute, and may reuse one instance across many nodes.
 */
package nl.veltetra.roe.tasks;

import java.util.List;

import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmItem;

import nl.benp.exchanger.saxon.ProcessorFactory;
import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XAM.FieldInfo;
import nl.veltetra.roe.api.XamWrapper;
import nl.veltetra.roe.api.mapping.XamMapping;

public class ExtractBaseData extends AbstractTask {

	/**
	 * Null unless setInstanceId is called; it is passed unchanged to every field lookup and
	 * answer.
	 */
	private Integer iInstanceId = null;
	private Integer iNewInstanceNr = null;
	private String iTransactionId;
	private String iTableName;
	/**
	 * Null until set. A caller that reuses this object keeps the last parent until it sets a new
	 * one.
	 */
	private String iParentInstance = null;
	private XdmItem iItem;
	private List<XamMapping> iMappings;
	private XamWrapper iXAM;
	private XPathCompiler iCompiler;

	
	public ExtractBaseData() {}
	
	public void setInstanceId(Integer pInstanceId) {
		iInstanceId = pInstanceId;
	}

	public void setNewInstanceNr(Integer pNewInstanceNr) {
		this.iNewInstanceNr = pNewInstanceNr;
	}

	public void setParentInstance(String pParentInstance) {
		this.iParentInstance = pParentInstance;
	}

	public void setTransactionId(String pTransactionId) {
		this.iTransactionId = pTransactionId;
	}

	public void setTableName(String pTableName) {
		this.iTableName = pTableName;
	}
	
	public void setItem(XdmItem pItem) {
		this.iItem = pItem;
	}

	public void setMappings(List<XamMapping> pMappings) {
		this.iMappings = pMappings;
	}
	
	/**
	 * Creates the XAM wrapper and the XPath compiler, so init must run before execute or
	 * getFieldInfo.
	 */
	@Override
	public void init() {
		super.init();
		
		iXAM = new XamWrapper();
		iCompiler = ProcessorFactory.getInstance().newXPathCompiler();
	}
	
	@Override
	public String getTaskDescription() {
		return String.format("Extract %s BASE data from XML", iTableName);
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return ExtractBaseData.class;
	}

	@Override
	protected void work() {
		FieldInfo lFieldInfo = null;
		
		// Mappings run in list order. A mapping that yields null creates no answer, and an empty
		// list creates none at all.
		for (XamMapping lMapping : iMappings) {

			// Get the answer value using the mapping
			String lAnswer = lMapping.extractValue(iItem, iCompiler);
			
			// Create an answer, if the XML yielded an answer for this tag.
			if (lAnswer != null) {
				try {
					lFieldInfo = iXAM.getFieldInfo(iTableName, lMapping.getTag(), iNewInstanceNr, iInstanceId);
					iXAM.createAnswer(iTransactionId, lAnswer, "", lFieldInfo, iParentInstance ,iInstanceId);
				} catch (ApiException e) {
					// The first ApiException aborts the remaining mappings; answers from earlier
					// mappings are not undone here.
					throw new RuntimeException(e);
				}
			}
		}
	}
	
	/**
	 * Uses the current table name and instance numbers, so the result depends on the most recent
	 * setter calls. On an ApiException it logs a warning and returns null.
	 */
	public FieldInfo getFieldInfo(String pTag) {
		FieldInfo lFieldInfo = null;
		try {
			lFieldInfo = iXAM.getFieldInfo(iTableName, pTag, iNewInstanceNr, iInstanceId);
		} catch (ApiException e) {
			// Log a warning for someone to investigate the log if weird things happen
			LOGGER.warn("Invalid field {} requested for {}", pTag, iTableName);
		}
		
		return lFieldInfo;
	}
}
