/*
 * Stand-in for nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory, an outside library that no
 * registry serves. One pool a name; its URL, user and password are the settings <name>.url,
 * <name>.user and <name>.password.
 */
package nl.knowledgeplaza.util.pool;

import java.util.HashMap;
import java.util.Map;

import nl.knowledgeplaza.util.ConfigurationProperties;

public class JdbcConnectionPoolFactory {

	private static final Map<String, JdbcConnectionPool> cPools = new HashMap<>();

	public static synchronized JdbcConnectionPool getConnectionPool(String pName) {
		ConfigurationProperties lConfig = ConfigurationProperties.get();
		return cPools.computeIfAbsent(pName, n -> new JdbcConnectionPool(
				lConfig.get(n + ".url"), lConfig.get(n + ".user"), lConfig.get(n + ".password")));
	}
}
