/*
 * Imports one invoice and forwards it: ProcessInvoice saves the invoice from the inherited
 * filename and reports its id, which sendInvoice passes to SendInvoice. The steps must run in this
 * order because the id is only available after the first task has executed.
 */
package nl.veltetra.roe.vepabins.pipelines;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.eva.tasks.SendInvoice;
import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.vepabins.tasks.ProcessInvoice;

public class RetrieveInvoices extends AbstractPipeline
{

  @Override
  public String getTaskDescription()
  {
    return "Retrieve Vepa Bins invoices";
  }

  @Override
  protected Class <? extends AbstractTask> getImplementingClass()
  {
    return RetrieveInvoices.class;
  }

  @Override
  protected void work()
  {
    // Save invoice to database
    int lInvoiceId = processInvoice();

    // Send invoice to EVAAPI
    sendInvoice(lInvoiceId);
  }

  /**
   * Save invoice to database.
   *
   */
  private int processInvoice()
  {
    ProcessInvoice lInvoiceTask = new ProcessInvoice();
    lInvoiceTask.init();
    lInvoiceTask.setFileName(getFilename());
    lInvoiceTask.execute();

    // The id is read only after execute() has run, so it refers to the invoice handled in this
    // call.
    return lInvoiceTask.getInvoiceId();
  }

  /**
   * Send invoice to EVAAPI.
   *
   * @param pInvoiceId    Invoice id to send
   */
  private void sendInvoice(int pInvoiceId)
  {
    SendInvoice lSendInvoice = new SendInvoice();
    lSendInvoice.init();
    lSendInvoice.setInvoiceId(pInvoiceId);
    try
    {
      lSendInvoice.setLeverancierName("VepaBins");
    }
    catch (ApiException e)
    {
      // Wrapped unchecked so work() can pass the failure on without declaring it.
      throw new RuntimeException(e);
    }
    lSendInvoice.execute();
  }
}
