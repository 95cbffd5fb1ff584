/*
 * Stand-in for nl.knowledgeplaza.util.JdbcUtil, an outside library that no registry serves.
 * Only the members that ROE calls: queries as maps of column label to the JDBC value as read.
 */
package nl.knowledgeplaza.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class JdbcUtil {

	/** One row: column label to the value as the driver read it. */
	public static class JdbcMap extends HashMap<String, Object> {

		private static final long serialVersionUID = 1L;

		public Object getObject(String pName) {
			return get(pName);
		}

		public String getString(String pName) {
			Object lValue = get(pName);
			return lValue == null ? null : lValue.toString();
		}

		/** 0 for a null value. */
		public int getInt(String pName) {
			Object lValue = get(pName);
			if (lValue == null) return 0;
			if (lValue instanceof Number) return ((Number) lValue).intValue();
			return Integer.parseInt(lValue.toString().trim());
		}

		/** 0.0 for a null value. */
		public double getDouble(String pName) {
			Object lValue = get(pName);
			if (lValue == null) return 0d;
			if (lValue instanceof Number) return ((Number) lValue).doubleValue();
			return Double.parseDouble(lValue.toString().trim());
		}
	}

	/** The rows of a query, in the order they came. */
	public static class JdbcList extends ArrayList<JdbcMap> {

		private static final long serialVersionUID = 1L;

		public JdbcMap getRecord(int pIndex) {
			return get(pIndex);
		}
	}

	public static JdbcMap queryAsMap(Connection pConn, String pSql) throws SQLException {
		return queryAsMap(pConn, pSql, new Object[0]);
	}

	/** The first row, or an empty map when no row comes back. */
	public static JdbcMap queryAsMap(Connection pConn, String pSql, Object[] pParams) throws SQLException {
		JdbcList lRows = queryAsListOfMaps(pConn, pSql, pParams);
		return lRows.isEmpty() ? new JdbcMap() : lRows.get(0);
	}

	public static JdbcList queryAsListOfMaps(Connection pConn, String pSql) throws SQLException {
		return queryAsListOfMaps(pConn, pSql, new Object[0]);
	}

	public static JdbcList queryAsListOfMaps(Connection pConn, String pSql, Object[] pParams) throws SQLException {
		JdbcList lRows = new JdbcList();
		try (PreparedStatement lStmt = prepare(pConn, pSql, pParams); ResultSet lRs = lStmt.executeQuery()) {
			ResultSetMetaData lMeta = lRs.getMetaData();
			while (lRs.next()) {
				JdbcMap lRow = new JdbcMap();
				for (int i = 1; i <= lMeta.getColumnCount(); i++) {
					lRow.put(lMeta.getColumnLabel(i), lRs.getObject(i));
				}
				lRows.add(lRow);
			}
		}
		return lRows;
	}

	public static int execute(Connection pConn, String pSql) throws SQLException {
		return execute(pConn, pSql, new Object[0]);
	}

	/** The update count of the statement. */
	public static int execute(Connection pConn, String pSql, Object[] pParams) throws SQLException {
		try (PreparedStatement lStmt = prepare(pConn, pSql, pParams)) {
			lStmt.execute();
			return Math.max(lStmt.getUpdateCount(), 0);
		}
	}

	private static PreparedStatement prepare(Connection pConn, String pSql, Object[] pParams) throws SQLException {
		PreparedStatement lStmt = pConn.prepareStatement(pSql);
		for (int i = 0; i < pParams.length; i++) {
			lStmt.setObject(i + 1, pParams[i]);
		}
		return lStmt;
	}
}
