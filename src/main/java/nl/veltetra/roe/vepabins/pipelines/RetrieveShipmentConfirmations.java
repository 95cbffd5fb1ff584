/*
 * Runs two tasks in sequence for one file: the shipment reader applies the file and exposes the
 * order id it handled, then the send task forwards the shipment for that id under a fixed supplier
 * name.
 */
package nl.veltetra.roe.vepabins.pipelines;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.eva.tasks.SendShipmentConfirmation;
import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.vepabins.tasks.RetrieveShipmentConfirmation;

/**
 * Pipeline: apply a shipment confirmation file to the stored order, then send the shipment for
 * that order id to EVA.
 */
public class RetrieveShipmentConfirmations extends AbstractPipeline
{
  @Override
  public String getTaskDescription()
  {
    return "Retrieve Vepa Bins shipment confirmations";
  }

  @Override
  protected Class <? extends AbstractTask> getImplementingClass()
  {
    return RetrieveShipmentConfirmations.class;
  }

  @Override
  protected void work()
  {
    RetrieveShipmentConfirmation lTask = new RetrieveShipmentConfirmation();
    lTask.init();
    lTask.setFileName(getFilename());
    lTask.execute();

    SendShipmentConfirmation lSendShipmentConfirmation = new SendShipmentConfirmation();
    lSendShipmentConfirmation.init();
    // The order id is only available after the reading task's execute, so the two tasks cannot be
    // reordered.
    lSendShipmentConfirmation.setOrderId(lTask.getOrderId());
    try
    {
      // A checked ApiException from the name lookup is wrapped unchecked, which stops the pipeline
      // before anything is sent.
      lSendShipmentConfirmation.setLeverancierName("VepaBins");
    }
    catch (ApiException e)
    {
      throw new RuntimeException(e);
    }
    lSendShipmentConfirmation.execute();
  }
}
