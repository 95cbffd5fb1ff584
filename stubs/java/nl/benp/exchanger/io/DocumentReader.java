/*
 * Stand-in for nl.benp.exchanger.io.DocumentReader, an outside library that no registry serves.
 */
package nl.benp.exchanger.io;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SaxonApiUncheckedException;
import net.sf.saxon.s9api.XdmNode;
import nl.benp.exchanger.saxon.ProcessorFactory;

public class DocumentReader {

	/** Parse errors come as the unchecked SaxonApiUncheckedException. */
	public XdmNode read(String pPath) {
		try {
			return ProcessorFactory.getInstance().newDocumentBuilder().build(new File(pPath));
		} catch (SaxonApiException e) {
			throw new SaxonApiUncheckedException(e);
		}
	}

	/** Reads the file as text in the given charset, whatever its XML declaration says. */
	public XdmNode read(String pPath, Charset pCharset) {
		try {
			String lText = Files.readString(new File(pPath).toPath(), pCharset);
			StreamSource lSource = new StreamSource(new StringReader(lText), new File(pPath).toURI().toString());
			return ProcessorFactory.getInstance().newDocumentBuilder().build(lSource);
		} catch (IOException | SaxonApiException e) {
			throw new SaxonApiUncheckedException(new SaxonApiException(e));
		}
	}
}
