/*
 * Stand-in for nl.benp.exchanger.input.DocumentValidator, an outside library that no registry
 * serves. Validates against an XML schema with the JDK's validator.
 */
package nl.benp.exchanger.input;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmNode;

import org.xml.sax.SAXException;

public class DocumentValidator {

	private final String iXsdPath;

	public DocumentValidator(String pXsdPath) {
		iXsdPath = pXsdPath;
	}

	/** Throws when the document does not match the schema. */
	public void validate(XdmNode pDocument) throws SaxonApiException {
		try {
			SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new File(iXsdPath))
					.newValidator().validate(new StreamSource(new StringReader(pDocument.toString())));
		} catch (SAXException | IOException e) {
			throw new SaxonApiException(e);
		}
	}
}
