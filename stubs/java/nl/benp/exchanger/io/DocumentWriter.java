/*
 * Stand-in for nl.benp.exchanger.io.DocumentWriter, an outside library that no registry serves.
 */
package nl.benp.exchanger.io;

import java.io.File;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmNode;
import nl.benp.exchanger.saxon.ProcessorFactory;

public class DocumentWriter {

	public void write(XdmNode pNode, String pPath) throws SaxonApiException {
		Serializer lSerializer = ProcessorFactory.getInstance().newSerializer(new File(pPath));
		lSerializer.serializeNode(pNode);
		lSerializer.close();
	}
}
