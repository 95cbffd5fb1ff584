/*
 * Stand-in for nl.knowledgeplaza.util.ConfigurationProperties, an outside library that no registry
 * serves. Settings come from the properties file named by the system property roe.config, by
 * default roe.properties in the working directory.
 */
package nl.knowledgeplaza.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigurationProperties {

	private static ConfigurationProperties cInstance;
	private final Properties iProperties = new Properties();

	private ConfigurationProperties(String pFile) {
		try (InputStream lIn = new FileInputStream(pFile)) {
			iProperties.load(lIn);
		} catch (IOException e) {
			throw new IllegalStateException("Can not read settings " + pFile, e);
		}
	}

	public static synchronized ConfigurationProperties get() {
		if (cInstance == null) {
			cInstance = new ConfigurationProperties(System.getProperty("roe.config", "roe.properties"));
		}
		return cInstance;
	}

	/** A system property of the same name wins over the file. */
	public String get(String pKey) {
		return System.getProperty(pKey, iProperties.getProperty(pKey));
	}
}
