/*
 * Stand-in for nl.benp.exchanger.saxon.ProcessorFactory, an outside library that no registry serves.
 */
package nl.benp.exchanger.saxon;

import net.sf.saxon.s9api.Processor;

public class ProcessorFactory {

	private static final Processor cProcessor = new Processor(false);

	/** The one Saxon processor that all tasks share. */
	public static Processor getInstance() {
		return cProcessor;
	}
}
