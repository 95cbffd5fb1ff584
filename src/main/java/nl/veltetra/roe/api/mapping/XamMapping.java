/*
 * Abstract base that binds a tag to a value taken from an XML item in two steps. Subclasses supply
 * findValue to locate an item and mapValue to turn that item into a string, and the item may be
 * null. extractValue runs the two steps in that order and stores the result as the answer returned
 * by getAnswer. Equality and hashing use the tag and the last stored answer.
 */
package nl.veltetra.roe.api.mapping;

import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmItem;

public abstract class XamMapping
{
    private String iTag;
    private String iAnswer;

    public XamMapping(String pTag)
    {
        super();
        iTag = pTag;
    }

    public String getTag()
    {
        return iTag;
    }

    public void setTag(String pTag)
    {
        iTag = pTag;
    }

    public String getAnswer()
    {
        return iAnswer;
    }

    public String extractValue(XdmItem pXdmItem, XPathCompiler pCompiler)
    {
        XdmItem lValueItem = findValue(pXdmItem, pCompiler);
        // Each call overwrites the stored answer, and getAnswer returns null until extractValue
        // has run once.
        iAnswer = mapValue(lValueItem);

        return iAnswer;
    }

    /**
     * May return null when nothing is found; mapValue receives that null unchanged.
     */
    protected abstract XdmItem findValue(XdmItem pXdmItem, XPathCompiler pCompiler);

    /**
     * Must accept null, since findValue may find nothing or, as in the constant mapping, never
     * look.
     */
    protected abstract String mapValue(XdmItem pValueItem);

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // The answer is part of the hash, so an instance's hash changes once extractValue stores a
        // result.
        result = prime * result + ((iAnswer == null) ? 0 : iAnswer.hashCode());
        result = prime * result + ((iTag == null) ? 0 : iTag.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object pObj)
    {
        if (this == pObj) return true;
        if (pObj == null) return false;
        if (getClass() != pObj.getClass()) return false;
        XamMapping other = (XamMapping) pObj;
        if (iAnswer == null)
        {
            if (other.iAnswer != null) return false;
        }
        else if (!iAnswer.equals(other.iAnswer)) return false;
        if (iTag == null)
        {
            if (other.iTag != null) return false;
        }
        else if (!iTag.equals(other.iTag)) return false;
        return true;
    }

    @Override
    public String toString()
    {
        return "XamMapping [iTag=" + iTag + ", iAnswer=" + iAnswer + "]";
    }

}
