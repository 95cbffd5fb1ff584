/*
 * Opens a transaction through XamWrapper for the session id given by setSessionId and keeps the
 * returned id, so callers can read it with getTransactionId once work has run, and the task
 * description then names it.
 */
package nl.veltetra.roe.tasks;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XamWrapper;

public class TransactionCreate extends AbstractTask {
    private String iSessionId;
    private String iTransactionId;

    public void setSessionId(String pSessionId) {
        iSessionId = pSessionId;
    }

    public String getTransactionId() {
        return iTransactionId;
    }

    @Override
    public String getTaskDescription() {
        String lTaskDescription = "Create transaction";
        if (iTransactionId != null)
            lTaskDescription += String.format(": %s", iTransactionId);
        return lTaskDescription;
    }

    @Override
    protected Class<? extends AbstractTask> getImplementingClass() {
        return TransactionCreate.class;
    }

    @Override
    protected void work() {

        int lUserId = -2;
        XamWrapper lXAM = new XamWrapper();

        try {
            // An ApiException is rethrown wrapped in a RuntimeException, leaving iTransactionId
            // unchanged.
            iTransactionId = lXAM.createTransaction(iSessionId, lUserId);
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }

    }
}
