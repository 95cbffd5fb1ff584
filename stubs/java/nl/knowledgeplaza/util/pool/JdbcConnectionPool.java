/*
 * Stand-in for nl.knowledgeplaza.util.pool.JdbcConnectionPool, an outside library that no registry
 * serves. Hands out the PostgreSQL driver's own connections with auto-commit off, any number at a
 * time, and rolls a returned connection back before it is handed out again.
 */
package nl.knowledgeplaza.util.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

public class JdbcConnectionPool {

	private final String iUrl;
	private final String iUser;
	private final String iPassword;
	private final Deque<Connection> iIdle = new ArrayDeque<>();

	JdbcConnectionPool(String pUrl, String pUser, String pPassword) {
		iUrl = pUrl;
		iUser = pUser;
		iPassword = pPassword;
	}

	public synchronized Connection borrowConnection() {
		try {
			Connection lConn = iIdle.poll();
			while (lConn != null && !lConn.isValid(2)) {
				lConn = iIdle.poll();
			}
			if (lConn == null) {
				lConn = DriverManager.getConnection(iUrl, iUser, iPassword);
				lConn.setAutoCommit(false);
			}
			return lConn;
		} catch (SQLException e) {
			throw new IllegalStateException("Can not connect to " + iUrl, e);
		}
	}

	public synchronized void returnConnection(Connection pConn) {
		try {
			pConn.rollback();
			iIdle.push(pConn);
		} catch (SQLException e) {
			try {
				pConn.close();
			} catch (SQLException e2) {
				// the connection is gone either way
			}
		}
	}
}
