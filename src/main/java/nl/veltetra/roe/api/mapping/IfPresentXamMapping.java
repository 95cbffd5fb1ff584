/*
 * Answers with a fixed value when an XPath finds an item, and with the default otherwise. The
 * lookup is inherited from XPathXamMapping; only the mapping step changes.
 */
package nl.veltetra.roe.api.mapping;

import net.sf.saxon.s9api.XdmItem;

public class IfPresentXamMapping extends XPathXamMapping
{
    private String iIfPresentValue;

    public IfPresentXamMapping(String pTag, String pXPath, String pIfPresentValue)
    {
        this(pTag, pXPath, pIfPresentValue, null);
    }

    public IfPresentXamMapping(String pTag, String pXPath, String pIfPresentValue, String pDefaultValue)
    {
        super(pTag, pXPath, pDefaultValue);
        iIfPresentValue = pIfPresentValue;
    }

    @Override
    protected String mapValue(XdmItem pValueItem)
    {
        // Only the presence of an item counts. An element with empty text still yields
        // iIfPresentValue, whereas the parent class falls back to the default for empty text.
        return (pValueItem != null ? iIfPresentValue : getDefaultValue());
    }

}
