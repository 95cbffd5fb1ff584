/*
 * Stand-in for nl.benp.exchanger.task.AbstractTask, an outside library that no registry serves.
 * Only the members that ROE calls: loggers, init, execute and command-line settings.
 */
package nl.benp.exchanger.task;

import java.io.File;
import java.lang.reflect.Method;

import nl.benp.exchanger.logging.ProcessLogManager;
import nl.benp.exchanger.logging.ProcessLogger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

public abstract class AbstractTask {

	protected Logger LOGGER = LogManager.getLogger(getClass());
	protected ProcessLogger PROCESS_LOGGER = ProcessLogManager.getLogger(getClass());

	private static boolean cLogConfigured = false;

	/** Takes log4j2.properties from the working directory once, logging to log.output.directory. */
	public static synchronized void initLog() {
		File lConfig = new File(System.getProperty("user.dir"), "log4j2.properties");
		if (cLogConfigured || !lConfig.exists()) return;
		if (System.getProperty("log.output.directory") == null) {
			System.setProperty("log.output.directory", System.getProperty("user.dir"));
		}
		((LoggerContext) LogManager.getContext(false)).setConfigLocation(lConfig.toURI());
		cLogConfigured = true;
	}

	public void init() {
		LOGGER = LogManager.getLogger(getClass());
		PROCESS_LOGGER = ProcessLogManager.getLogger(getClass());
	}

	public abstract void execute();

	public abstract String getTaskDescription();

	/** Hands each "-name value" pair to the task's setter setName(String). */
	public void parseCommandline(String[] pArgs) {
		for (int i = 0; i + 1 < pArgs.length; i += 2) {
			if (!pArgs[i].startsWith("-")) {
				throw new IllegalArgumentException("Expected -name value, got " + pArgs[i]);
			}
			String lSetter = "set" + pArgs[i].substring(1);
			Method lMethod = null;
			for (Method lCandidate : getClass().getMethods()) {
				if (lCandidate.getName().equalsIgnoreCase(lSetter) && lCandidate.getParameterCount() == 1
						&& lCandidate.getParameterTypes()[0] == String.class) {
					lMethod = lCandidate;
				}
			}
			if (lMethod == null) {
				throw new IllegalArgumentException("Unknown option " + pArgs[i]);
			}
			try {
				lMethod.invoke(this, pArgs[i + 1]);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("Can not set " + pArgs[i], e);
			}
		}
	}
}
