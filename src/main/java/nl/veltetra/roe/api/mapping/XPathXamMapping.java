/*
 * Maps a tag to the string value found by an XPath expression, evaluated against the item and with
 * the compiler the caller passes to extractValue. When nothing matches, or the match has empty
 * text, the default value is used, and it may itself be null. Equality and hashing extend the base
 * tag and answer with the XPath and the default.
 */
package nl.veltetra.roe.api.mapping;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmItem;

import org.apache.commons.lang3.StringUtils;

public class XPathXamMapping extends XamMapping
{
    private String iXPath;
    private String iDefaultValue;

    public XPathXamMapping(String pTag, String pXPath)
    {
        this(pTag, pXPath, null);
    }

    public XPathXamMapping(String pTag, String pXPath, String pDefaultValue)
    {
        super(pTag);
        iXPath = pXPath;
        iDefaultValue = pDefaultValue;
    }

    public String getXPath()
    {
        return iXPath;
    }

    public void setXPath(String pXPath)
    {
        iXPath = pXPath;
    }

    public String getDefaultValue()
    {
        return iDefaultValue;
    }

    public void setDefaultValue(String pDefaultValue)
    {
        iDefaultValue = pDefaultValue;
    }

    @Override
    protected XdmItem findValue(XdmItem pXdmItem, XPathCompiler pCompiler)
    {
        try
        {
            // The expression is compiled and evaluated on every call. Saxon's evaluateSingle
            // returns null for an empty result and the first item when there are several.
            return pCompiler.evaluateSingle(iXPath, pXdmItem);
        }
        catch (SaxonApiException e)
        {
            // Wrapping the checked exception keeps extractValue free of a throws clause, so a
            // malformed expression or an evaluation error reaches the caller unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected String mapValue(XdmItem pValueItem)
    {
        if (pValueItem == null) return iDefaultValue;
        String lValue = pValueItem.getStringValue();
        // isEmpty is true only for null or "", so whitespace such as "  " is kept as the answer
        // rather than replaced by the default.
        if (StringUtils.isEmpty(lValue)) lValue = iDefaultValue;
        return lValue;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // Starts from the base hash, which covers tag and answer, then folds in the default and
        // the XPath in the same fields equals compares.
        result = prime * result + ((iDefaultValue == null) ? 0 : iDefaultValue.hashCode());
        result = prime * result + ((iXPath == null) ? 0 : iXPath.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object pObj)
    {
        if (this == pObj) return true;
        // The base check rejects null and a differing class and compares tag and answer, so pObj
        // is non-null when getClass is called.
        if (!super.equals(pObj)) return false;
        if (getClass() != pObj.getClass()) return false;
        XPathXamMapping other = (XPathXamMapping) pObj;
        if (iDefaultValue == null)
        {
            if (other.iDefaultValue != null) return false;
        }
        else if (!iDefaultValue.equals(other.iDefaultValue)) return false;
        if (iXPath == null)
        {
            if (other.iXPath != null) return false;
        }
        else if (!iXPath.equals(other.iXPath)) return false;
        return true;
    }

    @Override
    public String toString()
    {
        return "XPathXamMapping [iXPath=" + iXPath + ", iDefaultValue=" + iDefaultValue + "]";
    }

}
