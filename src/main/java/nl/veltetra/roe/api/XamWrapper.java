/*
 * Wraps a pooled JDBC connection behind typed calls. Some calls run database functions for
 * transactions, field lookups, answer creation and answer processing; others read single rows or
 * row lists from order, invoice, catalog, supplier, message-type and sales-order views. The
 * constructor resolves the pool by its configured name and keeps it for the object's life. The
 * query methods share one shape: borrow a connection through getConnection, run one parameterised
 * statement via JdbcUtil, commit, and hand the connection back through returnConnection in a
 * finally block, rethrowing any failure as a logged ApiException. The id returned by
 * createTransaction is what createAnswer, processAnswer, commitTransaction and registerMessage
 * take as their first argument.
 */
package nl.veltetra.roe.api;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import nl.veltetra.roe.api.XAM.FieldInfo;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.JdbcUtil;
import nl.knowledgeplaza.util.JdbcUtil.JdbcList;
import nl.knowledgeplaza.util.JdbcUtil.JdbcMap;
import nl.knowledgeplaza.util.pool.JdbcConnectionPool;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Beyond the pool reference and its name, instances keep no state between calls, so every method
 * works on its own borrowed connection.
 */
public class XamWrapper {

	private static final long serialVersionUID = 1L;

	/*** Define sourcecode version */
	public static final String SOURCECODE_VERSION = "$Revision: 1.15 $";

	private Logger log4j = LogManager.getLogger(XamWrapper.class);

	/*** name of the Database connection pool */
	private String iJdbcPool=null;
	/**
	 * Set once in the constructor; getConnection and returnConnection are the only places that
	 * touch it, so every borrow and return in this class goes through this one pool.
	 */
	private JdbcConnectionPool iJdbcConnectionPool = null;

	/**
	 * Create a new transaction and return its id
	 */
	public String createTransaction(String pSessionId, int pUserId) throws ApiException {
		// create_trx takes the session id and the user id in that order, and its p_trx_id column
		// becomes the returned id; on any failure the method throws rather than returning null.
		String lSql = "select * from xam_transactions.create_trx(?,?)";
		String lTrxId = null;
		Connection lConn = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pSessionId, pUserId};
			JdbcMap lResult = JdbcUtil.queryAsMap(lConn, lSql, lParams);
			lTrxId = lResult.getString("p_trx_id");
			// Committing here makes the new transaction visible to later calls, which run on their
			// own separately borrowed connections.
			lConn.commit();
		} catch (Exception e) {
			log4j.error("Could not create transaction", e);
			throw new ApiException("Could not create transaction", e);
		} finally {
			// Runs on success and failure alike; returnConnection ignores null, which covers
			// getConnection failing before lConn was assigned.
			returnConnection(lConn);
		}
		return lTrxId;
	}

	public void commitTransaction(String pTrxId) throws ApiException {
		// Closes the transaction in the database by passing its id to the commit function; the
		// function's result columns are ignored and the JDBC commit afterwards makes that call's
		// effects durable.
		String lSql = "select * from xam_transactions.commit(?)";
		Connection lConn = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pTrxId};
			JdbcUtil.queryAsMap(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			log4j.error("Could not create transaction", e);
			throw new ApiException("Could not create transaction", e);
		} finally {
			returnConnection(lConn);
		}
	}

	public XamWrapper() {
		log4j.info("XamWrapper constructor called");
		// The pool name is read from the configuration key defaultJdbcConnectionName each time an
		// instance is built.
		iJdbcPool = ConfigurationProperties.get().get("defaultJdbcConnectionName");
		if (log4j.isDebugEnabled()) {
			log4j.debug("JdbcPool=" + iJdbcPool);
		}
		// Looked up once here, so all calls on this instance share the factory's pool for that
		// name.
		this.iJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(iJdbcPool);
		log4j.info("XamWrapper constructor returns");
	}
	
	/**
	 * Retrieve a connection from the pool
	 * 
	 * @return the borrowed connection
	 *
	 */
	public Connection getConnection() {
		log4j.info("getConnection called");
		Connection lConn = null;
		if (log4j.isDebugEnabled()) {
			log4j.debug("Borrowing connection from pool");
		}
		// Waiting and exhaustion behaviour are those of the pool; every connection taken here has
		// to go back through returnConnection or it stays out of the pool.
		lConn = this.iJdbcConnectionPool.borrowConnection();
		log4j.info("getConnection returns, value=" + lConn);
		return lConn;
	}
	
	public void returnConnection(Connection pConn) {
		log4j.info("returnConnection called, conn=" + pConn);
		// The null check lets every finally block in this class call this unconditionally.
		if (pConn != null) {
			if (log4j.isDebugEnabled()) {
				log4j.debug("Returning connection from pool");
			}
			this.iJdbcConnectionPool.returnConnection(pConn);
		}
	}

	public FieldInfo getFieldInfo(String pContextCode, String pTag, Integer pNewInstanceNr) throws ApiException {
		// Passes null as the instance id, so the lookup runs with only the context, tag and
		// new-instance number.
		return getFieldInfo(pContextCode, pTag, pNewInstanceNr, null);
	}	
	
	public FieldInfo getFieldInfo(String pContextCode, String pTag, Integer pNewInstanceNr, Integer pInstanceId) throws ApiException {
		String lSql = "select * from xam_api.get_question_info(?,?,?,?)";
		Connection lConn = null;
		FieldInfo lRetVal = null;
		try {
			lConn = getConnection();
			// Placeholders are bound in SQL order: context code, tag, instance id, then
			// new-instance number, which differs from this method's own parameter order.
			Object lParams[] = {pContextCode, pTag, pInstanceId, pNewInstanceNr};
			JdbcMap lResult = JdbcUtil.queryAsMap(lConn, lSql, lParams);
			// The field id and question id come from the function's p_field_id and p_question_id
			// result columns.
			lRetVal = new FieldInfo(lResult.getString("p_field_id"), lResult.getInt("p_question_id"));
			lConn.commit();
		} catch (Exception e) {
			log4j.error("Could not get fieldinfo for " + pContextCode + "." + pTag, e);
			throw new ApiException("Could not get fieldinfo for " + pContextCode + "." + pTag, e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}
	

	/**
	 * Builds field info for every question linked to the context code, keyed by question_name.
	 */
	public Map<String, FieldInfo> getFieldInfoForContext(String pContextCode, Integer pNewInstanceNr, Integer pInstanceId) throws ApiException {
		Map<String, FieldInfo> lRetVal = new HashMap<String, FieldInfo>();
		Connection lConn = null;
		// Joins the context's questions to their names; display_order sorts the rows, but the
		// HashMap that receives them keeps no order.
		String lSql = "select q.question_name, cq.* from xam_context_question cq " +
			"join xam_question q on q.question_id=cq.question_id join xam_context c on c.context_code=? and cq.context_id=c.context_id " +
			"order by cq.display_order";
		try {
			lConn = getConnection();
			Object lParams[] = {pContextCode};
			JdbcList lQuestions = JdbcUtil.queryAsListOfMaps(lConn, lSql, lParams);
			for (int i = 0; i < lQuestions.size(); i++) {
				JdbcMap lQuestion = lQuestions.getRecord(i);
				// Each question calls getFieldInfo, which borrows a second connection while this
				// one is still held, so one call needs two pool connections at once; a repeated
				// question_name overwrites the earlier entry.
				lRetVal.put(lQuestion.getString("question_name"), getFieldInfo(pContextCode, lQuestion.getString("question_name"), pNewInstanceNr, pInstanceId));
			}
		} catch (Exception e) {
			// An ApiException thrown by an inner getFieldInfo is wrapped once more here, so the
			// original cause sits two levels down.
			log4j.error("Could not get fieldinfos", e);
			throw new ApiException("Could not get fieldinfos", e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}	


	
	public int createAnswer(String pTrxId, String pAnswer, String pAnswerElse, FieldInfo pInfo, String pParentInstance)  throws ApiException {
		// Unpacks the FieldInfo and passes a null parent id; a null pInfo fails with
		// NullPointerException before any connection is borrowed.
		return createAnswer(pTrxId, pAnswer, pAnswerElse, pInfo.getQuestionId(), pInfo.getField(), pParentInstance, null);
	}
	
	public int createAnswer(String pTrxId, String pAnswer, String pAnswerElse, FieldInfo pInfo, String pParentInstance, Integer pParentId)  throws ApiException {
		// Same as the five-argument form but forwards the given parent id.
		return createAnswer(pTrxId, pAnswer, pAnswerElse, pInfo.getQuestionId(), pInfo.getField(), pParentInstance, pParentId);
	}
	
	public int createAnswer(String pTrxId, String pAnswer, String pAnswerElse, Integer pQuestionId, String pFieldId, String pParentInstance, Integer pParentId)  throws ApiException {
		String lSql = "select * from xam_api.create_answer(?,?,?,?,?,?)";
		Connection lConn = null;
		int lRetVal = 0;
		try {
			lConn = getConnection();
			// The field path prefixes the parent instance with a dot: parent "3" and field "f12"
			// give "3.f12", while a null parent gives just "f12". Placeholders go in the order trx
			// id, parent id, question id, path, answer, answer-else.
			Object lParams[] = {pTrxId, pParentId, pQuestionId, (pParentInstance != null ? pParentInstance + "." : "") + pFieldId, pAnswer, pAnswerElse};
			JdbcMap lResult = JdbcUtil.queryAsMap(lConn, lSql, lParams);
			// The function's p_result is returned unchanged to the caller.
			lRetVal = lResult.getInt("p_result");
			lConn.commit();
		} catch (Exception e) {
			log4j.error("Could not create answer", e);
			throw new ApiException("Could not create answer", e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}	
	
	public JdbcMap getOrder(int pOrderId)  throws ApiException {
		// Reads the order view row whose instance_id equals the argument.
		String lSql = "select * from bp_order_vw where instance_id=?";
		Connection lConn = null;
		JdbcMap lRetVal = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pOrderId};
			lRetVal = JdbcUtil.queryAsMap(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			log4j.error("Could not get order", e);
			throw new ApiException("Could not get order", e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}
	
	public JdbcMap getOrderByReference(String pReference)  throws ApiException {
		// DISTINCT ON keeps one row per instance_id, and the descending sort puts the highest
		// instance_id first when several orders share the reference.
		String lSql = "select distinct on (instance_id) * from bp_order_vw where reference=? order by instance_id desc";
		Connection lConn = null;
		JdbcMap lRetVal = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pReference};
			lRetVal = JdbcUtil.queryAsMap(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			log4j.error("Could not get order", e);
			throw new ApiException("Could not get order", e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}

	public JdbcMap getLeverancierByName(String pName) throws ApiException {
		// Looks the supplier up by its int_name; getMessageType(String, String) relies on this to
		// turn a name into an instance_id.
		String lSql = "select * from bp_leverancier_vw where int_name=?";
		Connection lConn = null;
		JdbcMap lRetVal = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pName};
			lRetVal = JdbcUtil.queryAsMap(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			log4j.error("Could not get order", e);
			throw new ApiException("Could not get order", e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}
	
	public JdbcMap getLeverancierByToken(String pToken) throws ApiException {
		// Looks the supplier up by the api_key column, matching the given token exactly.
		String lSql = "select * from bp_leverancier_vw where api_key=?";
		Connection lConn = null;
		JdbcMap lRetVal = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pToken};
			lRetVal = JdbcUtil.queryAsMap(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			log4j.error("Could not get order", e);
			throw new ApiException("Could not get order", e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}


	public JdbcList getOrderLines(int pOrderId)  throws ApiException {
		// Returns all order lines whose parent_id is the order id, in whatever order the view
		// yields them.
		String lSql = "select * from bp_order_line_vw where parent_id=?";
		Connection lConn = null;
		JdbcList lRetVal = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pOrderId};
			lRetVal = JdbcUtil.queryAsListOfMaps(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			log4j.error("Could not get order lines", e);
			throw new ApiException("Could not get order lines", e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}	
	
	public JdbcMap getOrderLineByReference(int pOrderId, String pReference) throws ApiException {
		String lSql = "select * from bp_order_line_vw where parent_id=? and reference=?";
		// Shares getOrderLine with the backend-id lookup; only the second column in the WHERE
		// differs.
		return getOrderLine(lSql, pOrderId, pReference);
	}
	
	public JdbcMap getOrderLineByBackendId(int pOrderId, String pBackendId) throws ApiException {
		String lSql = "select * from bp_order_line_vw where parent_id=? and backend_id=?";
		return getOrderLine(lSql, pOrderId, pBackendId);
	}
	
	/**
	 * Runs either order-line query; the SQL passed in needs exactly two placeholders, the order id
	 * first and the identifier second.
	 */
	private JdbcMap getOrderLine(String pSql, int pOrderId, String pOrderLineIdentifier) throws ApiException {
		Connection lConn = null;
		JdbcMap lRetVal = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pOrderId, pOrderLineIdentifier};
			lRetVal = JdbcUtil.queryAsMap(lConn, pSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			String lMsg = "Could not get order line";
			log4j.error(lMsg, e);
			throw new ApiException(lMsg, e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}	
	
	public JdbcMap getCatalogItem(int pLeverancierId, String pBackendId) throws ApiException {
		// Finds the catalog item by supplier id in parent_id plus its backend_id.
		String lSql = "select * from bp_catalog_vw where parent_id=? and backend_id=?";
		Connection lConn = null;
		JdbcMap lRetVal = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pLeverancierId, pBackendId};
			lRetVal = JdbcUtil.queryAsMap(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			String lMsg = "Could not get catalog item";
			log4j.error(lMsg, e);
			throw new ApiException(lMsg, e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}	
	
	public JdbcMap getLeverancier(int pLeverancierId) throws ApiException {
		String lSql = "select * from bp_leverancier_vw where instance_id = ?";
		Connection lConn = null;
		JdbcMap lRetVal = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pLeverancierId};
			lRetVal = JdbcUtil.queryAsMap(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			String lMsg = "Could not get leverancier";
			log4j.error(lMsg, e);
			throw new ApiException(lMsg, e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}	
	
	public JdbcList getCatalog(int pLeverancierId) throws ApiException {
		// Returns only the supplier's catalog rows with in_stock of zero or more, purchase_price
		// of at least 10, and deleted and is_incompleet both 0.
		String lSql = "select * from roe_catalog c where c.in_stock>=0 and c.purchase_price >=10 and c.deleted=0 and c.is_incompleet=0 and c.leverancier_id=?";
		Connection lConn = null;
		JdbcList lRetVal = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pLeverancierId};
			lRetVal = JdbcUtil.queryAsListOfMaps(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			String lMsg = "Could not get catalog";
			log4j.error(lMsg, e);
			throw new ApiException(lMsg, e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}	
	
	public JdbcMap getInvoice(int pOrderId)  throws ApiException {
		// Matches the argument against the invoice view's instance_id.
		String lSql = "select * from bp_invoice_vw where instance_id=?";
		Connection lConn = null;
		JdbcMap lRetVal = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pOrderId};
			lRetVal = JdbcUtil.queryAsMap(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			log4j.error("Could not get invoice", e);
			throw new ApiException("Could not get invoice", e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}	
	
	public JdbcList getInvoiceLines(int pInvoiceId)  throws ApiException {
		// Lines, discounts and charges below are all fetched as child rows by parent_id, each on
		// its own connection.
		String lSql = "select * from bp_invoice_line_vw where parent_id=?";
		Connection lConn = null;
		JdbcList lRetVal = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pInvoiceId};
			lRetVal = JdbcUtil.queryAsListOfMaps(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			log4j.error("Could not get order lines", e);
			throw new ApiException("Could not get order lines", e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}
	
	public JdbcList getInvoiceDiscounts(int pInvoiceId)  throws ApiException {
		String lSql = "select * from bp_invoice_discounts_vw where parent_id=?";
		Connection lConn = null;
		JdbcList lRetVal = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pInvoiceId};
			lRetVal = JdbcUtil.queryAsListOfMaps(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			log4j.error("Could not get invoice discounts", e);
			throw new ApiException("Could not get invoice discounts", e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}
	
	public JdbcList getInvoiceCharges(int pInvoiceId)  throws ApiException {
		String lSql = "select * from bp_invoice_charge_vw where parent_id=?";
		Connection lConn = null;
		JdbcList lRetVal = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pInvoiceId};
			lRetVal = JdbcUtil.queryAsListOfMaps(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			log4j.error("Could not get invoice charges", e);
			throw new ApiException("Could not get invoice charges", e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}
	
	public JdbcList getInvoiceLineDiscounts(int pInvoiceId)  throws ApiException {
		String lSql = "select * from bp_invoice_line_disc_vw where parent_id=?";
		Connection lConn = null;
		JdbcList lRetVal = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pInvoiceId};
			lRetVal = JdbcUtil.queryAsListOfMaps(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			log4j.error("Could not get invoice line discounts", e);
			throw new ApiException("Could not get invoice line discounts", e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}
	
	public JdbcList getInvoiceLineCharges(int pInvoiceLineId)  throws ApiException {
		// Here the parent_id is an invoice line id rather than an invoice id.
		String lSql = "select * from bp_invoice_line_charge_vw where parent_id=?";
		Connection lConn = null;
		JdbcList lRetVal = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pInvoiceLineId};
			lRetVal = JdbcUtil.queryAsListOfMaps(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			log4j.error("Could not get invoice line charges", e);
			throw new ApiException("Could not get invoice line charges", e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}
	
	public int processAnswer(String pTrxId, Integer pUserId, Integer pInstanceId) throws ApiException {
		// Runs the process function for the transaction, user and instance, in that placeholder
		// order.
		String lSql = "select * from xam_process.process(?,?,?)";
		Connection lConn = null;
		int lRetVal = 0;
		try {
			lConn = getConnection();
			Object lParams[] = {pTrxId, pUserId, pInstanceId};
			JdbcMap lResult = JdbcUtil.queryAsMap(lConn, lSql, lParams);
			// A p_result of 0 means success: with p_new_instance_id 57 the call returns 57, and
			// with that column null it returns 0; any other p_result rolls back and returns -1.
			// Exceptions still surface as ApiException, never as -1.
			if (lResult.getInt("p_result") == 0 && lResult.getObject("p_new_instance_id") != null) {
				lRetVal = lResult.getInt("p_new_instance_id");
			} else if (lResult.getInt("p_result") == 0) {
				lRetVal = 0;
			} else {
				// failed processing: undo it before the connection goes back to the pool
				lConn.rollback();
				// The finally block still hands the connection back on this early return.
				return -1;
			}
			lConn.commit();
		} catch (Exception e) {
			log4j.error("Could not process answers", e);
			throw new ApiException("Could not process answers", e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}
	
	public JdbcList getMessageTypes() throws ApiException {
		// Lists every message type with its supplier's int_name, sorted by supplier and then
		// description; the query takes no parameters.
		String lSql = "select l.int_name, mt.* from bp_msg_type_vw mt join bp_leverancier_vw l on mt.parent_id=l.instance_id order by l.int_name, mt.description";
		Connection lConn = null;
		JdbcList lRetVal = null;
		try {
			lConn = getConnection();
			lRetVal = JdbcUtil.queryAsListOfMaps(lConn, lSql);
			lConn.commit();
		} catch (Exception e) {
			String lMsg = "Could not get leverancier";
			log4j.error(lMsg, e);
			throw new ApiException(lMsg, e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}
		
	public JdbcMap getMessageType(String pMessageCode)  throws ApiException {
		// Looks a message type up directly by its msg_code.
		String lSql = "select * from bp_msg_type_vw where msg_code=?";
		Connection lConn = null;
		JdbcMap lRetVal = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pMessageCode};
			lRetVal = JdbcUtil.queryAsMap(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			String lMsg = "Could not get leverancier";
			log4j.error(lMsg, e);
			throw new ApiException(lMsg, e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}

	public JdbcMap getMessageType(String pLeverancier, String pMessageType) throws ApiException {
		// Resolves the supplier by name on one connection, then feeds its instance_id to the
		// id-based lookup on another.
		JdbcMap lLeverancier = getLeverancierByName(pLeverancier);
		return getMessageType(lLeverancier.getInt("instance_id"), pMessageType);
	}
	
	public JdbcMap getMessageType(Integer pLeverancier, String pMessageType) throws ApiException {
		// ILIKE matches the enum text case-insensitively, so % and _ in pMessageType act as
		// wildcards; LIMIT 1 keeps a single row when several match.
		String lSql = "select mt.* from bp_msg_type_vw mt join gen_enum e on e.enum_id=mt.msg_type  where parent_id=? and e.enum_text_val ilike ? limit 1";
		Connection lConn = null;
		JdbcMap lRetVal = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pLeverancier, pMessageType};
			lRetVal = JdbcUtil.queryAsMap(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			String lMsg = "Could not get leverancier";
			log4j.error(lMsg, e);
			throw new ApiException(lMsg, e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
		
	}
	
	public JdbcMap getMessageTypeOrder(Integer pLeverancier)  throws ApiException {
		// Each of these shortcuts passes a fixed enum text to the id-based lookup, so their
		// matching follows its ILIKE rules.
		return getMessageType(pLeverancier, "ORDER");
	}

	public JdbcMap getMessageTypeOrderConfirmation(Integer pLeverancier)  throws ApiException {
		return getMessageType(pLeverancier, "ORDER_CONV");
	}
	
	public JdbcMap getMessageTypeShipment(Integer pLeverancier)  throws ApiException {
		return getMessageType(pLeverancier, "SHIPMENT");
	}
	
	public JdbcMap getMessageTypeInvoice(Integer pLeverancier)  throws ApiException {
		return getMessageType(pLeverancier, "INVOICE");
	}
	
	public JdbcMap getMessageTypeCatalog(Integer pLeverancier)  throws ApiException {
		return getMessageType(pLeverancier, "CATALOG");
	}
	
	public JdbcMap getMessageTypeStock(Integer pLeverancier)   throws ApiException {
		return getMessageType(pLeverancier, "STOCK");
	}
	
	
	public int registerMessage(String pTrxId, Integer pFromId, Integer pToId, String pSrcFile, String pDestFile) throws ApiException {
		// Inserts one roe_message row linking the transaction to sender, receiver and both file
		// names; the returned value is whatever JdbcUtil.execute reports.
		String lSql = "INSERT INTO roe_message (trx_id,from_id, to_id, src_file, dest_file) VALUES ( ?, ?, ?, ?, ?)";
		Connection lConn = null;
		int lRetVal = 0;
		try {
			lConn = getConnection();
			Object lParams[] = {pTrxId, pFromId, pToId, pSrcFile, pDestFile};
			lRetVal = JdbcUtil.execute(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			log4j.error("Could not process answers", e);
			throw new ApiException("Could not process answers", e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}
	
	public String getTargetMessageCode(Integer pAccountId, String pMessageType) throws ApiException {
		// Finds the message type the account sends (send_recv 2) for the named enum text within a
		// contract where the account is either party, pairs it with a receiving type (send_recv 1)
		// of the same enum on either party of that contract, and yields that receiver's msg_code,
		// ordered by the sending type's instance_id; the embedded line breaks are only SQL
		// whitespace.
		String lSQL = "select\r\n m_to.msg_code\r\nfrom bp_contract_vw c\r\njoin gen_enum_type emt on emt.enum_type_code='MSG_TYPE'\r\njoin gen_enum em on emt.enum_type_id=em.enum_type_id\r\njoin bp_msg_type_vw m_from on m_from.parent_id in (c.c_from,c.c_to) and m_from.msg_type=em.enum_id and m_from.send_recv=2\r\njoin bp_msg_type_vw m_to on m_to.parent_id in (c.c_from,c.c_to) and m_to.msg_type=em.enum_id and m_to.send_recv=1\r\nwhere em.enum_text_val=?\r\nand m_from.parent_id=?\r\norder by m_from.instance_id";
		Connection lConn = null;
		JdbcMap lRetVal = null;
		String lCode = null;
		try {
			lConn = getConnection();
			// Bound in SQL order: the message type text first, then the account id.
			Object lParams[] = {pMessageType, pAccountId};
			lRetVal = JdbcUtil.queryAsMap(lConn, lSQL, lParams);
			// Only the msg_code column is kept; the rest of the row is dropped.
			lCode = lRetVal.getString("msg_code");
			lConn.commit();
		} catch (Exception e) {
			String lMsg = "Could not get message code";
			log4j.error(lMsg, e);
			throw new ApiException(lMsg, e);
		} finally {
			returnConnection(lConn);
		}
		return lCode;
	}

	public JdbcMap getSalesOrder(int pSalesOrderId) throws ApiException {
		// Reads the sales order view row whose instance_id equals the argument.
		String lSql = "select * from bp_sales_order_vw where instance_id=?";
		Connection lConn = null;
		JdbcMap lRetVal = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pSalesOrderId};
			lRetVal = JdbcUtil.queryAsMap(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			String lMessage = "Could not get sales order";
			log4j.error(lMessage, e);
			throw new ApiException(lMessage, e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
		
	}
	
	public JdbcList getSalesOrderLines(int pSalesOrderId) throws ApiException {
		// Returns the sales order's lines by parent_id.
		String lSql = "select * from bp_sales_order_line_vw where parent_id=?";
		Connection lConn = null;
		JdbcList lRetVal = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pSalesOrderId};
			lRetVal = JdbcUtil.queryAsListOfMaps(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			String lMessage = "Could not get sales order lines";
			log4j.error(lMessage, e);
			throw new ApiException(lMessage, e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}
	
	public JdbcList getSalesOrderLineDiscounts(int pSalesOrderLineId) throws ApiException {
		// Discounts hang off a sales order line, so the argument is a line id.
		String lSql = "select * from bp_sol_discount_vw where parent_id=?";
		Connection lConn = null;
		JdbcList lRetVal = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pSalesOrderLineId};
			lRetVal = JdbcUtil.queryAsListOfMaps(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			String lMessage = "Could not get sales order line discounts";
			log4j.error(lMessage, e);
			throw new ApiException(lMessage, e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}
	
	public JdbcList getSalesOrderPayments(int pSalesOrderId) throws ApiException {
		// Payments hang off the sales order itself, matched by parent_id.
		String lSql = "select * from bp_sales_order_payment_vw where parent_id=?";
		Connection lConn = null;
		JdbcList lRetVal = null;
		try {
			lConn = getConnection();
			Object lParams[] = {pSalesOrderId};
			lRetVal = JdbcUtil.queryAsListOfMaps(lConn, lSql, lParams);
			lConn.commit();
		} catch (Exception e) {
			String lMessage = "Could not get sales order payments";
			log4j.error(lMessage, e);
			throw new ApiException(lMessage, e);
		} finally {
			returnConnection(lConn);
		}
		return lRetVal;
	}

}
