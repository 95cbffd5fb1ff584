/*
 * Applies the XSLT stylesheet from one file to the XML from another through Saxon's transformer
 * factory and writes the result to the output file, so the output format depends entirely on the
 * stylesheet.
 */
package nl.veltetra.roe.tasks;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class TransformXmlToCsv extends AbstractTask {
    private String iXsltFilename;
    private String iInFilename;
    private String iOutFilename;

    public String getXsltFilename() {
        return iXsltFilename;
    }

    public void setXsltFilename(String pXsltFilename) {
        iXsltFilename = pXsltFilename;
    }

    public String getInFilename() {
        return iInFilename;
    }

    public void setInFilename(String pInFilename) {
        iInFilename = pInFilename;
    }

    public String getOutFilename() {
        return iOutFilename;
    }

    public void setOutFilename(String pOutFilename) {
        iOutFilename = pOutFilename;
    }

    @Override
    public String getTaskDescription() {
        return "transform XML file to CSV file";
    }

    @Override
    protected Class<? extends AbstractTask> getImplementingClass() {
        return TransformXmlToCsv.class;
    }

    @Override
    protected void work() {
        LOGGER.info("XSLT: {}", getXsltFilename());
        LOGGER.info("In: {}", getInFilename());
        LOGGER.info("Out: {}", getOutFilename());

        // Naming the Saxon class pins the implementation instead of using JAXP's lookup; with a
        // null class loader JAXP uses the thread's context class loader, and a missing Saxon jar
        // fails here with a TransformerFactoryConfigurationError.
        TransformerFactory lTransformerFactory = TransformerFactory.newInstance("net.sf.saxon.TransformerFactoryImpl", null);

        Source lSource = null;
        // The output writer is opened first, so the output file is created or emptied even when
        // the stylesheet or input file then fails to open.
        try (FileWriter lWriter = new FileWriter(getOutFilename());
                FileInputStream lXsltStream = new FileInputStream(getXsltFilename());
                FileInputStream lInStream = new FileInputStream(getInFilename())) {
            // Passing the stylesheet path as system id lets relative xsl:include, xsl:import and
            // document() references resolve against the stylesheet's location.
            StreamSource lXsltSource = new StreamSource(lXsltStream, getXsltFilename());
            lSource = new StreamSource(lInStream);

            Templates lTemplates = lTransformerFactory.newTemplates(lXsltSource);
            Transformer lTransformer = lTemplates.newTransformer();
            lTransformer.transform(lSource, new StreamResult(lWriter));
        } catch (IOException | TransformerException e) {
            throw new RuntimeException(e);
        }
    }
}
