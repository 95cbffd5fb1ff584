/*
 * Finishes a XAM transaction opened elsewhere. work processes the transaction's answers as user
 * -2, then commits it, and wraps any ApiException in a RuntimeException.
 */
package nl.veltetra.roe.tasks;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XamWrapper;

/**
 * Commits the transaction referred by the specified transaction id
 */
public class TransactionCommit extends AbstractTask {
	
	private String iTransactionId;

	
	public TransactionCommit() {}
	
	public void setTransactionId(String pTransactionId) {
		iTransactionId = pTransactionId;
	}

	@Override
	public String getTaskDescription() {
		// The id is appended only when set, for example "Commit transaction: 42".
		String lTaskDescription = "Commit transaction";
		if (iTransactionId != null)
			lTaskDescription += String.format(": %s", iTransactionId);
		return lTaskDescription;
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return TransactionCommit.class;
	}

	@Override
	protected void work() {
		// The base user id.
		int lUserId = -2;
		
		XamWrapper lXAM = new XamWrapper();
		try {
			// The value returned by processAnswer is not used here.
			lXAM.processAnswer(iTransactionId, lUserId, null);
			lXAM.commitTransaction(iTransactionId);
		} catch (ApiException e) {
			throw new RuntimeException(e);
		}
	}
}
