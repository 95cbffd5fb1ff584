/*
 * Stand-in for nl.benp.exchanger.logging.ProcessLogManager, an outside library that no registry
 * serves.
 */
package nl.benp.exchanger.logging;

import org.apache.logging.log4j.LogManager;

public class ProcessLogManager {

	/** A process logger writing to the log4j logger "process.<class name>". */
	public static ProcessLogger getLogger(Class<?> pClass) {
		return new ProcessLogger(LogManager.getLogger("process." + pClass.getName()));
	}
}
