/*
 * Runs a catalog import in three steps: the received XML file named by the filename property is
 * transformed to CSV, ProcessProducts loads and validates that CSV, and SendProducts pushes the
 * catalog out. The filename must be set before work() runs, because the transform reads it and the
 * CSV path is derived from it. SendProducts receives no file path, only a name through
 * setLeverancierName. Each step is wrapped in a start and complete call on PROCESS_LOGGER.
 */
package nl.veltetra.roe.vepabins.pipelines;

import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.eva.tasks.SendProducts;
import nl.veltetra.roe.pipelines.AbstractPipeline;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.tasks.TransformXmlToCsv;
import nl.veltetra.roe.vepabins.tasks.ProcessProducts;

import org.apache.commons.io.FileUtils;

public class CatalogProducts extends AbstractPipeline
{
  private String iFilename;

  @Override
  public String getFilename()
  {
    return iFilename;
  }

  @Override
  public void setFilename(String pFilename)
  {
    iFilename = pFilename;
  }

  @Override
  public String getTaskDescription()
  {
    return "Handle catalog product";
  }

  @Override
  protected Class <? extends AbstractTask> getImplementingClass()
  {
    return CatalogProducts.class;
  }

  @Override
  protected void work()
  {
    String lProcess = "";

    // Transform/convert received XML to a CSV file, based on predefined XSLT
    String lXsltFilename = FileUtils.toFile(getClass().getClassLoader().getResource("vepabins/DatafeedToCSV.xsl")).getPath();
    TransformXmlToCsv lTransform = new TransformXmlToCsv();
    lTransform.init();
    lTransform.setInFilename(getFilename());
    // The CSV is written next to the input with a suffix, so orders/feed.xml produces
    // orders/feed.xml.csv.
    lTransform.setOutFilename(getFilename() + ".csv");
    // The stylesheet path comes from a classpath resource converted to a file, so the resource has
    // to resolve to a file on disk.
    lTransform.setXsltFilename(lXsltFilename);
    lTransform.execute();

    // Process CSV file. Loading is done in a temp table, afterwards validation is performed.
    lProcess = "Process catalog file " + getFilename();
    PROCESS_LOGGER.start(lProcess, 1);

    ProcessProducts lProd = new ProcessProducts();
    lProd.init();
    // Passing the transform's output name makes the loader read the CSV rather than the original
    // XML.
    lProd.setFilename(lTransform.getOutFilename());
    lProd.execute();
    PROCESS_LOGGER.complete(lProcess, 1);

    // Send catalog to EVAAPI
    try
    {
      lProcess = "Send product catalog to EVA";
      PROCESS_LOGGER.start(lProcess, 1);

      SendProducts lSendProd = new SendProducts();
      lSendProd.init();
      lSendProd.setLeverancierName("VepaBins");
      lSendProd.execute();
    }
    catch (ApiException e)
    {
      String lMsg = "Error sending catalog to EVA";
      LOGGER.error(lMsg, e);
      // work() declares no checked exceptions, so the error is rethrown unchecked with the
      // original kept as cause.
      throw new RuntimeException(lMsg, e);
    }
    PROCESS_LOGGER.complete(lProcess, 1);
  }
}
