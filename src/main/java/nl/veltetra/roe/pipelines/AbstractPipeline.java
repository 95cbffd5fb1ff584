package nl.veltetra.roe.pipelines;

import nl.veltetra.roe.tasks.AbstractTask;

import org.apache.http.entity.ContentType;

/**
 * Base class for unit processing pipelines. 
 *
 */
public abstract class AbstractPipeline extends AbstractTask {
	
	private String iFilename;
	/**
	 * The response starts as an empty array and the content type as JSON, so getters return these
	 * until a subclass sets other values.
	 */
	private byte[] iResponse = new byte[0];
	private ContentType iResponseContentType = ContentType.APPLICATION_JSON;

	
	protected AbstractPipeline() {}
		
	/**
	 * Inserts the file name of the data stream that the pipeline operates on. 
	 * @param pFilename
	 */
	public void setFilename(String pFilename) {
		this.iFilename = pFilename;
	}
	
	protected String getFilename() {
		return iFilename;
	}
	
	protected void setResponse(byte[] pResponse) {
		// The array reference is stored as given; later changes by the caller show through
		// getResponse.
		this.iResponse = pResponse;
	}
	
	public byte[] getResponse() {
		return iResponse;
	}

	protected void setResponseContentType(ContentType pResponseContentType) {
		this.iResponseContentType = pResponseContentType;
	}
	
	public ContentType getResponseContentType() {
		return iResponseContentType;
	}
	
}
