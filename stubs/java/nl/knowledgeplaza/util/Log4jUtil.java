/*
 * Stand-in for nl.knowledgeplaza.util.Log4jUtil, an outside library that no registry serves.
 */
package nl.knowledgeplaza.util;

import org.apache.log4j.Logger;

public class Log4jUtil {

	/** A log4j 1 API logger named after the class that calls this. */
	public static Logger createLogger() {
		return Logger.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
	}
}
