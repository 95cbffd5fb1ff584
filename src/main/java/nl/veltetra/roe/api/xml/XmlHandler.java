package nl.veltetra.roe.api.xml;

import java.util.HashMap;
import java.util.Map;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XAM.FieldInfo;
import nl.veltetra.roe.api.XAM.MappingInfo;
import nl.veltetra.roe.api.XamAnswer;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.LogManager;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that writes an answer for each mapped element into the transaction, numbering
 * repeated instances from 0.
 */
public class XmlHandler extends DefaultHandler
{
    private static Logger log4j = Log4jUtil.createLogger();

    private Map<String, MappingInfo> iFields = new HashMap<String, MappingInfo>();
    private String iInstanceTag = null;
    private MappingInfo iCurrentField = null;
    private String iValue = null;
    private String iTrxId = null;
    private XamAnswer iXAM = new XamAnswer();
    private int iInstanceNr = 0;
    private Integer iParentInstance = null;
    private org.apache.logging.log4j.Logger LOGGER = LogManager.getLogger(XmlHandler.class);

    public XmlHandler(Map<String, MappingInfo> pFields, String pTrxId, String pInstanceTag, Integer pParentInstance)
    {
        iFields = pFields;
        iTrxId = pTrxId;
        iInstanceTag = pInstanceTag;
        iParentInstance = pParentInstance;

        // A failing start stops the construction, as no answer could be stored.
        try
        {
            iXAM.start();
        }
        catch (ApiException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException
    {
        // Only the most recently opened element counts. Opening any unmapped element, including a
        // child, clears the current field. Each element starts with no text of its own.
        iValue = "";
        if (iFields.containsKey(pQName))
        {
            iCurrentField = iFields.get(pQName);
        }
        else
        {
            iCurrentField = null;
        }
    }

    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException
    {
        // Writes one answer per FieldInfo of the mapping, using the trimmed text seen since the
        // element opened. The field is then cleared, so a parent closing after a mapped child does
        // not write the child's fields again.
        if (iFields.containsKey(pQName) && iCurrentField != null)
        {
            for (FieldInfo lInfo : iCurrentField.getFields())
            {
                // Mutates the FieldInfo objects held in the shared mapping map.
                lInfo.setInstanceNr(iInstanceNr);

                try
                {
                    iXAM.createAnswer2(iTrxId, iValue.trim(), "", lInfo.getQuestionId(), lInfo.getField(), null,
                            iParentInstance);
                }
                catch (ApiException e)
                {
                    throw new SAXException(e);
                }
            }
            iCurrentField = null;
        }

        // Closing the instance tag advances the counter, so fields closed after it belong to the
        // next instance.
        if (pQName.equals(iInstanceTag))
        {
            LOGGER.debug("new instance {}", iInstanceNr);
            iInstanceNr++;
        }
    }

    public void end() throws ApiException
    {
        iXAM.end();
    }

    @Override
    public void characters(char[] pCh, int pStart, int pLength) throws SAXException
    {
        // Appends, as SAX may split one text node over several calls.
        iValue += new String(pCh, pStart, pLength);
    }

    /**
     * A validation error aborts parsing instead of being collected.
     */
    @Override
    public void error(SAXParseException pE) throws SAXException
    {
        log4j.error("Schema error: " + pE.getMessage());
        System.out.println(pE.getMessage());
        throw new SAXException(pE);
    }

    @Override
    public void fatalError(SAXParseException pE) throws SAXException
    {
        log4j.error("Schema fatal error: " + pE.getMessage());
        throw new SAXException(pE);
    }

}
