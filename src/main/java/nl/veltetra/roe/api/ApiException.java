package nl.veltetra.roe.api;

/**
 * Exception class for ROE API Exceptions
 * 
 */
public class ApiException extends Exception {
	
	/**
	 * Constructor
	 */
	public ApiException() {
		super();
	}
	
	/**
	 * Constructor
	 * 
	 * @param pMessage Readable description of the error
	 * @param pCause Internal cause
	 */
	public ApiException(String pMessage, Throwable pCause) {
		// The cause is kept so the underlying error shows in stack traces when ApiEndpoint wraps
		// this in a ServletException.
		super(pMessage, pCause);
	}
	
	/**
	 * Constructor
	 * 
	 * @param pMessage Readable description of the error
	 */
	public ApiException(String pMessage) {
		super(pMessage);
	}
	
	/**
	 * Constructor
	 * 
	 * @param pCause Internal cause
	 */
	public ApiException(Throwable pCause) {
		super(pCause);
	}

}
