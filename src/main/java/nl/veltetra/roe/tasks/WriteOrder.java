/*
 * Looks up the supplier by name, then that supplier's order message type by the supplier's
 * instance_id. It asks the subclass for the document text and writes it into that message type's
 * workdir. Any ApiException or IOException is logged and rethrown as a RuntimeException. setOrder
 * must be called before execute, because the file name is taken from the order's reference.
 */
package nl.veltetra.roe.tasks;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XamWrapper;
import nl.knowledgeplaza.util.FileUtil;
import nl.knowledgeplaza.util.JdbcUtil;

/**
 * Writes one order as the supplier's order document into the workdir of the supplier's ORDER
 * message type, named file_prefix + order reference + file_suffix. Subclasses build the document.
 */
public abstract class WriteOrder extends AbstractTask {

	private String iLeverancierName;
	private JdbcUtil.JdbcMap iOrder;
	private JdbcUtil.JdbcList iOrderLines;

	protected WriteOrder(String pLeverancierName) {
		iLeverancierName = pLeverancierName;
	}

	public void setOrder(JdbcUtil.JdbcMap pOrder) {
		iOrder = pOrder;
	}

	public void setOrderLines(JdbcUtil.JdbcList pOrderLines) {
		iOrderLines = pOrderLines;
	}

	@Override
	public String getTaskDescription() {
		return String.format("Write %s order", iLeverancierName);
	}

	@Override
	protected Class<? extends AbstractTask> getImplementingClass() {
		return getClass();
	}

	@Override
	protected void work() {
		XamWrapper lXAM = new XamWrapper();
		try {
			JdbcUtil.JdbcMap lLeverancier = lXAM.getLeverancierByName(iLeverancierName);
			JdbcUtil.JdbcMap lOrderConfig = lXAM.getMessageTypeOrder(lLeverancier.getInt("instance_id"));

			// The document is built before the file path, so a failing createDocument writes no
			// file.
			String lDocument = createDocument(iOrder, iOrderLines, lOrderConfig);

			// A null prefix or suffix becomes an empty string. For example, prefix "ord_",
			// reference "R-1" and no suffix give "ord_R-1" in the workdir.
			File lFile = new File(lOrderConfig.getString("workdir"), Objects.toString(lOrderConfig.getString("file_prefix"), "")
					+ iOrder.getString("reference") + Objects.toString(lOrderConfig.getString("file_suffix"), ""));
			LOGGER.info("Write order to file: {}", lFile.getAbsolutePath());
			FileUtil.writeToFile(lFile.getAbsolutePath(), false, lDocument);
		} catch (ApiException | IOException e) {
			String lMsg = String.format("Could not write %s order", iLeverancierName);
			LOGGER.error(lMsg, e);
			throw new RuntimeException(lMsg, e);
		}
	}

	protected abstract String createDocument(JdbcUtil.JdbcMap pOrder, JdbcUtil.JdbcList pOrderLines, JdbcUtil.JdbcMap pOrderConfig);
}
