/*
 * Bulk-inserts answer rows into xam_tmp_answer through one prepared statement and a batch. Calls
 * must go in this order: start takes a connection and prepares the insert, createAnswer2 adds each
 * answer to the batch, and end sends the remaining rows and returns the connection.
 */
package nl.veltetra.roe.api;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.apache.logging.log4j.LogManager;

/**
 * Provides access to the Xam module in the database
 * 
 */
public class XamAnswer extends XamWrapper {



	public int createAnswer2(String pTrxId, String pAnswer, String pAnswerElse, 
			Integer pQuestionId, String pFieldId, String pParentInstance, Integer pParentId)
			throws ApiException {

		int lRetVal = 0;

		try {

			iStmt.setString(1, pAnswer);
			iStmt.setString(2, pAnswerElse);
			iStmt.setInt(3, pQuestionId.intValue());
			iStmt.setInt(4, pParentId.intValue());
			// The parent instance and a dot are put before the field id, e.g. parent "A" and field
			// "B" give "A.B"; a null parent gives just "B".
			iStmt.setString(5, (pParentInstance != null ? pParentInstance + "." : "") + pFieldId);
			iStmt.setString(6, pTrxId);

			iStmt.addBatch();

			iCommitCnt++;
			// The batch is sent and committed every iCommitRate rows. With a rate of 100, 250
			// answers are flushed at 100 and 200, and end sends the last 50.
			if (iCommitCnt >= iCommitRate) {
				LOGGER.debug("submit batch");
				iStmt.executeBatch();
				iConn.commit();
				iCommitCnt = 0;
			}

		} catch (Exception e) {
			log4j.error("Could not create answer", e);
			throw new ApiException("Could not create answer", e);
		}

			// Always 0, because lRetVal is never changed.
			return lRetVal;


	}

	private static final long serialVersionUID = 1L;
	public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
	private static Logger log4j = Log4jUtil.createLogger();

	private Connection iConn = null;
	private PreparedStatement iStmt = null;
	
	private int iCommitRate = 100;
	private int iCommitCnt = 0;
	private org.apache.logging.log4j.Logger LOGGER = LogManager.getLogger(XamAnswer.class);

	public void start() throws ApiException {

		iConn = getConnection();

		// A null answer text is stored as an empty string through nvl(?, ''); the other four
		// values are bound as given.
		String lSql = "" 
				+ "INSERT INTO \r\n"
				+ "  xam_tmp_answer\r\n"
				+ "(\r\n"
				+ "  answer,\r\n"
				+ "  answer_else,\r\n"
				+ "  question_id,\r\n"
				+ "  instance_id,\r\n"
				+ "  field_id,\r\n"
				+ "  trx_id\r\n"
				+ ") \r\n"
				+ "VALUES (\r\n"
				+ "  nvl(?,''),\r\n"
				+ "  nvl(?,''),\r\n"
				+ "  ?,\r\n"
				+ "  ?,\r\n"
				+ "  ?,\r\n"
				+ "  ?\r\n"
				+ ")"
				+ "";

		try {

			iStmt = iConn.prepareStatement(lSql);

		} catch (SQLException e) 
		{
			throw new ApiException("Can not start", e);
		}

	}

	/**
	 * Sends rows still in the batch and commits; the statement is closed and the connection
	 * returned also when that fails.
	 */
	public void end() throws ApiException {

		try (PreparedStatement lStmt = iStmt) {
			lStmt.executeBatch();
			iConn.commit();
		} catch (SQLException e) {
			throw new ApiException("Could not store answers", e);
		} finally {
			returnConnection(iConn);
		}

	}



}
