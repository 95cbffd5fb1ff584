/*
 * Applies an XSLT stylesheet to an input file and writes the result to an output file, in the
 * framework's task lifecycle of init followed by execute. The input and output paths must be set
 * through the setters before execute, which logs all three paths and delegates to transform. The
 * stylesheet path is fixed when the object is built. Any I/O or transformation failure becomes an
 * ApiException, which execute logs and rethrows unchecked, so the completion entry is then not
 * written.
 */
package nl.veltetra.roe.thimbletoys.tasks;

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

import nl.benp.exchanger.logging.ProcessLogManager;
import nl.benp.exchanger.task.AbstractTask;
import nl.veltetra.roe.api.ApiException;

import org.apache.logging.log4j.LogManager;

public class TransformDatafeed extends AbstractTask {
    ClassLoader classLoader = getClass().getClassLoader();
    /**
     * Resolved at construction from the user.dir system property, so the stylesheet must sit in a
     * thimbletoys folder under the process's working directory.
     */
    private String iXsltFilename=System.getProperty("user.dir") + "/thimbletoys/DatafeedToCSV.xsl";
    private String iFilename= null;
	private String iOutFilename = null;

	@Override public void init( ) {
		initLog( );

		super.init( );

		// The loggers are assigned after super.init, so any value the base init gave them is
		// overwritten with class-specific ones.
		LOGGER = LogManager.getLogger(TransformDatafeed.class);
		PROCESS_LOGGER = ProcessLogManager.getLogger(TransformDatafeed.class);
	}

	public void execute( ) {
		PROCESS_LOGGER.start(getTaskDescription( ));
		LOGGER.info("XSLT: {}", iXsltFilename );
		LOGGER.info("In: {}", getFilename( ));
		LOGGER.info("Out: {}",  getOutFilename( ));

		try { transform( ); }
		catch (ApiException e) { LOGGER.error("Process techdata product error", e); throw new RuntimeException("Process thimbletoys product error", e); }
		PROCESS_LOGGER.complete(getTaskDescription( ));
	}

	@Override public String getTaskDescription( ) { return "Transform Thimbletoys datafeed to csv"; }
	public String getFilename( ) { return iFilename; }
	public void setFilename( String pFilename ) { iFilename = pFilename; }

	public String getOutFilename( ) { return iOutFilename; }
	public void setOutFilename( String pOutFilename ) { iOutFilename = pOutFilename; }


	private void transform( ) throws ApiException {
		// Asks for Saxon's factory by class name, so Saxon must be on the classpath; the null
		// loader means the thread context class loader is used, and if the class is missing the
		// resulting configuration error is not caught here.
		TransformerFactory lTransformerFactory = TransformerFactory.newInstance("net.sf.saxon.TransformerFactoryImpl", null);
		Source lSource = null;

		// The output file is opened before the inputs, so it is created or emptied even when
		// the stylesheet or the input cannot be read. All three are closed at the end.
		try (FileWriter lWriter = new FileWriter( getOutFilename( ) );
				FileInputStream lXsltStream = new FileInputStream(iXsltFilename);
				FileInputStream lInStream = new FileInputStream( getFilename( ) )) {
			// Passing the stylesheet path as system ID lets relative xsl:include and xsl:import
			// references resolve against the stylesheet's own location.
			StreamSource lXsltSource = new StreamSource(lXsltStream, iXsltFilename);
			    lSource = new StreamSource( lInStream );

			// The stylesheet is compiled on every call; syntax errors in it surface as
			// TransformerException and end up as ApiException.
			Templates lTemplates = lTransformerFactory.newTemplates(lXsltSource);
			Transformer lTransformer = lTemplates.newTransformer();
			// Output goes through a FileWriter, which encodes with the JVM default charset rather
			// than any encoding the stylesheet's xsl:output declares.
			lTransformer.transform(lSource, new StreamResult( lWriter ) );
		} catch (IOException |TransformerException e){
			LOGGER.error("could not transform thimbletoys products  to csv", e);
			throw new ApiException("could not transform thimbletoys products to csv", e);
		}
	}

}
