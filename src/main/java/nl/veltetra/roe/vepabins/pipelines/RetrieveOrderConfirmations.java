/*
 * Runs two tasks in sequence for one file: the confirmation reader applies the file and exposes
 * the order id it handled, then the send task forwards the confirmation for that id under a fixed
 * supplier name.
 */
package nl.veltetra.roe.vepabins.pipelines;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.eva.tasks.SendOrderConfirmation;
import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.vepabins.tasks.RetrieveOrderConfirmation;

/**
 * Pipeline: apply an order confirmation file to the stored order, then send the confirmation for
 * that order id to EVA.
 */
public class RetrieveOrderConfirmations extends AbstractPipeline
{
  @Override
  public String getTaskDescription()
  {
    return "Retrieve Vepa Bins order confirmations";
  }

  @Override
  protected Class <? extends AbstractTask> getImplementingClass()
  {
    return RetrieveOrderConfirmations.class;
  }

  @Override
  protected void work()
  {
    RetrieveOrderConfirmation lTask = new RetrieveOrderConfirmation();
    lTask.init();
    lTask.setFileName(getFilename());
    lTask.execute();

    SendOrderConfirmation lSendOrderConfirmation = new SendOrderConfirmation();
    lSendOrderConfirmation.init();
    // getOrderId is read only after the first task's execute has returned, because the id comes
    // from that run.
    lSendOrderConfirmation.setOrderId(lTask.getOrderId());
    try
    {
      // setLeverancierName is declared to throw ApiException, so the failure is rethrown unchecked
      // and the send task never executes.
      lSendOrderConfirmation.setLeverancierName("VepaBins");
    }
    catch (ApiException e)
    {
      throw new RuntimeException(e);
    }
    lSendOrderConfirmation.execute();
  }
}
