/*
 * Supplies a fixed answer for its tag whatever the input is: findValue does no lookup and returns
 * null, and mapValue ignores its argument and returns the constant given at construction.
 */
package nl.veltetra.roe.api.mapping;

import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmItem;

public class ConstantXamMapping extends XamMapping
{
    private String iConstantValue;

    public ConstantXamMapping(String pTag, String pConstantValue)
    {
        super(pTag);
        iConstantValue = pConstantValue;
    }

    @Override
    protected XdmItem findValue(XdmItem pXdmItem, XPathCompiler pCompiler)
    {
        return null;
    }

    @Override
    protected String mapValue(XdmItem pValueItem)
    {
        return iConstantValue;
    }
}
