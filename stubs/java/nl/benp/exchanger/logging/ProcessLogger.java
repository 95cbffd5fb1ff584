/*
 * Stand-in for nl.benp.exchanger.logging.ProcessLogger, an outside library that no registry serves.
 * Logs the start, completion or skip of a process step, indented by its level.
 */
package nl.benp.exchanger.logging;

import org.apache.logging.log4j.Logger;

public class ProcessLogger {

	private final Logger iLogger;

	ProcessLogger(Logger pLogger) {
		iLogger = pLogger;
	}

	public void start(String pProcess) {
		start(pProcess, 0);
	}

	public void start(String pProcess, int pIndents) {
		iLogger.info("{}Start: {}", "  ".repeat(pIndents), pProcess);
	}

	public void complete(String pProcess) {
		complete(pProcess, 0);
	}

	public void complete(String pProcess, int pIndents) {
		iLogger.info("{}Complete: {}", "  ".repeat(pIndents), pProcess);
	}

	public void skip(String pProcess) {
		skip(pProcess, 0);
	}

	public void skip(String pProcess, int pIndents) {
		iLogger.info("{}Skip: {}", "  ".repeat(pIndents), pProcess);
	}
}
