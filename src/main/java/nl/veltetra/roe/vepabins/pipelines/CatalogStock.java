/*
 * Runs a stock update: the received XML file is transformed to CSV with the same classpath
 * stylesheet as the catalog pipeline, ProcessStock loads that CSV, and SendStockUpdate sends the
 * update. The filename property must be set beforehand because the transform reads from it and the
 * CSV path is derived from it. SendStockUpdate gets no path, only a name through
 * setLeverancierName.
 */
package nl.veltetra.roe.vepabins.pipelines;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.eva.tasks.SendStockUpdate;
import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.TransformXmlToCsv;
import nl.veltetra.roe.vepabins.tasks.ProcessStock;

import org.apache.commons.io.FileUtils;

public class CatalogStock extends AbstractPipeline
{
  private String iFilename = null;

  @Override
  public String getFilename()
  {
    return iFilename;
  }

  @Override
  public void setFilename(final String pFilename)
  {
    iFilename = pFilename;
  }

  @Override
  public String getTaskDescription()
  {
    return "Handle catalog stock";
  }

  @Override
  protected Class <? extends AbstractTask> getImplementingClass()
  {
    return CatalogStock.class;
  }

  @Override
  protected void work()
  {
    String lProcess = "";
    PROCESS_LOGGER.start(getTaskDescription());

    // Transform/convert received XML to a CSV file, based on predefined XSLT
    String lXsltFilename = FileUtils.toFile(getClass().getClassLoader().getResource("vepabins/DatafeedToCSV.xsl")).getPath();
    TransformXmlToCsv lTransform = new TransformXmlToCsv();
    lTransform.init();
    lTransform.setInFilename(getFilename());
    // For example, stock.xml becomes stock.xml.csv, and that output name is what ProcessStock is
    // given.
    lTransform.setOutFilename(getFilename() + ".csv");
    lTransform.setXsltFilename(lXsltFilename);
    lTransform.execute();

    // Process CSV file with stock levels. Loading is done in a temp table.
    ProcessStock lProd = new ProcessStock();
    lProd.init();
    lProd.setFilename(lTransform.getOutFilename());
    lProd.execute();

    // Send stock update to EVAAPI
    try
    {
      lProcess = "Send products to EVA";
      PROCESS_LOGGER.start(lProcess, 1);

      SendStockUpdate lSendProd = new SendStockUpdate();
      lSendProd.init();
      lSendProd.setLeverancierName("VepaBins");
      lSendProd.execute();
    }
    catch (ApiException e)
    {
      String lMsg = "Error sending stock update to EVA";
      LOGGER.error(lMsg);
      // The rethrow ends work() with an unchecked exception, so the complete call after the try
      // block runs only when sending succeeded.
      throw new RuntimeException(lMsg);
    }
    PROCESS_LOGGER.complete(lProcess, 1);

  }
}
