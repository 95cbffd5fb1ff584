/*
 * Runs one Techdata exchange cycle as a task: it loads three message-type configurations, pulls
 * order responses, pulls dispatch advices, and then posts the order files waiting in a work
 * directory. Each pull step fetches one XML envelope over HTTP GET and archives it under a
 * millisecond-timestamp name. It then splits the envelope by XPath into one file per message, runs
 * a retrieve task on each file, and hands the resulting order id to a send task. The push step
 * posts each work-directory file, archives the reply and moves the original into the archive
 * directory. Every checked failure is rethrown as RuntimeException, so one failing item ends the
 * remaining steps of work().
 */
package nl.veltetra.roe.techdata.pipelines;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SaxonApiUncheckedException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import nl.benp.exchanger.io.DocumentReader;
import nl.benp.exchanger.io.DocumentWriter;
import nl.benp.exchanger.saxon.ProcessorFactory;
import nl.veltetra.roe.api.ApiException;
import nl.veltetra.roe.api.XamWrapper;
import nl.veltetra.roe.eva.tasks.SendOrderConfirmation;
import nl.veltetra.roe.eva.tasks.SendShipmentConfirmation;
import nl.veltetra.roe.tasks.AbstractTask;
import nl.veltetra.roe.techdata.tasks.RetrieveOrderConfirmation;
import nl.veltetra.roe.techdata.tasks.RetrieveShipmentConfirmation;
import nl.knowledgeplaza.util.JdbcUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class TechdataController extends AbstractTask {

    @Override
    public String getTaskDescription() {
        return "Techdata Controller";
    }

    @Override
    protected Class<? extends AbstractTask> getImplementingClass() {
        return TechdataController.class;
    }

    @Override
    public void work() {
        //Required config
        XamWrapper lXAM = new XamWrapper();
        // These stay null only if a lookup fails, and in that case the process exits before any of
        // them is dereferenced.
        JdbcUtil.JdbcMap lOrderMsg = null;
        JdbcUtil.JdbcMap lOrderConvMsg = null;
        JdbcUtil.JdbcMap lShipmentMsg = null;

        // Retrieve parameters from database
        try {
            // All three lookups use supplier "Techdata". Each returned map must supply uri, token
            // and archivedir, and the ORDER map also supplies workdir, as read further down.
            lOrderMsg = lXAM.getMessageType("Techdata", "ORDER");
            lOrderConvMsg = lXAM.getMessageType("Techdata", "ORDER_CONV");
            lShipmentMsg = lXAM.getMessageType("Techdata", "SHIPMENT");
        } catch (ApiException e) {
            LOGGER.error("Could not load config for Techdata orders", e);
            // System.exit ends the JVM here, so the processing calls below never receive a null
            // map.
            System.exit(1);
        }
        // Both pulls run before the push, so orders posted at the end of this run can only appear
        // in the responses and advices of a later run.
        processOrderResponses(lOrderConvMsg);
        processShipment(lShipmentMsg);
        processOrders(lOrderMsg);
    }



    /**
     * Fetches all pending dispatch advices as one envelope and runs each DesAdv through
     * RetrieveShipmentConfirmation and then SendShipmentConfirmation.
     */
    public void processShipment(JdbcUtil.JdbcMap pShipmentMsg) {
        // The %20 is an encoded space inside the mode value, and the token travels as the authcode
        // query parameter.
        String lEndpoint = pShipmentMsg.getString("uri") + "/outbound?mode=dispatch%20advice&authcode=" + pShipmentMsg.getString("token");

        // Request
        String lResponse = sendRequest(null, "GET", lEndpoint);

        LOGGER.debug("response: {}", lResponse);

        // Store file local
        String fileNameBase = pShipmentMsg.getString("archivedir") + "shipments_" + new Date().getTime();
        // archivedir is concatenated with no separator, so it must end with one. For example,
        // "arch/" at time 1234 gives "arch/shipments_1234.xml", and the split parts become
        // "arch/shipments_1234_1.xml", "arch/shipments_1234_2.xml" and so on.
        String fileName = fileNameBase + ".xml";

        try {
            // The full envelope stays in the archive. Only the per-message split files are deleted
            // later.
            FileUtils.write(new File(fileName), lResponse, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Perform status update
        RetrieveShipmentConfirmation lShipmentConfirmation = new RetrieveShipmentConfirmation();
        // Both tasks are created and initialised once and reused for every message. Only the file
        // name and the order id change per iteration.
        lShipmentConfirmation.init();
        SendShipmentConfirmation lSendShipment = new SendShipmentConfirmation();
        lSendShipment.init();
        try {
            lSendShipment.setLeverancierName("Techdata");
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }

        DocumentWriter lWriter = new DocumentWriter();
        // The envelope is parsed back from the archived file, not from lResponse, so a write
        // failure above stops processing before any message is handled.
        XdmNode lNode = new DocumentReader().read(fileName);

        Processor processor = ProcessorFactory.getInstance();
        XPathCompiler compiler = processor.newXPathCompiler();

        try {
            // This selects every DesAdv under a DesAdvEnv root. An envelope with no DesAdv, or
            // with a different root, yields an empty sequence, and nothing is sent.
            XPathSelector lSelector = compiler.compile("/DesAdvEnv/DesAdv").load();
            lSelector.setContextItem(lNode);

            int index = 1;
            XdmValue lItems = lSelector.evaluate();
            for (XdmValue lItem : lItems) {
                File lOrderStatusFile = new File(fileNameBase + "_" + index + ".xml");
                String lOrderStatusFilePath = lOrderStatusFile.getAbsolutePath();

                // Each message gets its own file because the retrieve task is given a file name,
                // not a node.
                lWriter.write((XdmNode) lItem, lOrderStatusFilePath);
                lShipmentConfirmation.setFileName(lOrderStatusFilePath);
                lShipmentConfirmation.execute();
                PROCESS_LOGGER.start("Send Verzendbevestiging to EVA", 1);
                // The order id is read after execute(), so it belongs to the file just processed.
                lSendShipment.setOrderId(lShipmentConfirmation.getOrderId());
                lSendShipment.execute();
                PROCESS_LOGGER.complete("Send Verzendbevestiging to EVA", 1);
                // The split file is removed only when both tasks have finished. If one throws, the
                // file stays on disk beside the envelope.
                lOrderStatusFile.delete();
                PROCESS_LOGGER.complete("Process status message", 1);

                index++;
            }
        } catch (SaxonApiUncheckedException | SaxonApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Works like processShipment, but uses order-response mode and OrdRspEnv/OrdRsp, and it
     * forwards a confirmation only for unblocked orders.
     */
    public void processOrderResponses(JdbcUtil.JdbcMap pOrderConvMsg) {
        String lEndpoint = pOrderConvMsg.getString("uri") + "/outbound?mode=order%20response&authcode=" + pOrderConvMsg.getString("token");

        // Request
        String lResponse = sendRequest(null, "GET", lEndpoint);

        LOGGER.debug("response: {}", lResponse);

        // Store file local
        String fileNameBase = pOrderConvMsg.getString("archivedir") + "confirmations_" + new Date().getTime();
        String fileName = fileNameBase + ".xml";

        try {
            FileUtils.write(new File(fileName), lResponse, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Perform status update
        RetrieveOrderConfirmation lOrderConfirmation = new RetrieveOrderConfirmation();
        lOrderConfirmation.init();
        SendOrderConfirmation lSendConfirmation = new SendOrderConfirmation();
        lSendConfirmation.init();
        try {
            lSendConfirmation.setLeverancierName("Techdata");
        } catch (ApiException e) {
            throw new RuntimeException(e);
        }

        DocumentWriter lWriter = new DocumentWriter();
        XdmNode lNode = new DocumentReader().read(fileName);

        Processor processor = ProcessorFactory.getInstance();
        XPathCompiler compiler = processor.newXPathCompiler();

        try {
            XPathSelector lSelector = compiler.compile("/OrdRspEnv/OrdRsp").load();
            lSelector.setContextItem(lNode);

            int index = 1;
            XdmValue lItems = lSelector.evaluate();
            for (XdmValue lItem : lItems) {
                LOGGER.info(lItem);
                File lOrderStatusFile = new File(fileNameBase + "_" + index + ".xml");
                String lOrderStatusFilePath = lOrderStatusFile.getAbsolutePath();

                lWriter.write((XdmNode) lItem, lOrderStatusFilePath);
                lOrderConfirmation.setFileName(lOrderStatusFilePath);
                lOrderConfirmation.execute();
                String lOrderStatus = lOrderConfirmation.getOrderStatus();
                // Only the exact status "Not blocked" is forwarded. A null status or any other
                // value is logged as skipped. The null check comes first so that a missing status
                // cannot throw.
                if (lOrderStatus != null && lOrderStatus.equals("Not blocked")) {
                    PROCESS_LOGGER.start("Send Orderbevestiging to EVA", 1);
                    lSendConfirmation.setOrderId(lOrderConfirmation.getOrderId());
                    lSendConfirmation.execute();
                    PROCESS_LOGGER.complete("Send Orderbevestiging to EVA", 1);
                } else {
                    PROCESS_LOGGER.skip("Not send to EVA - status " + lOrderStatus, 1);
                }

                // The split file is deleted whether or not the confirmation was forwarded.
                lOrderStatusFile.delete();
                PROCESS_LOGGER.complete("Process status message", 1);

                index++;
            }
        } catch (SaxonApiUncheckedException | SaxonApiException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts each file in workdir to the inbound endpoint and archives both the reply and the
     * original.
     */
    public void processOrders (JdbcUtil.JdbcMap pOrderMsg) {
        // Process each order in work directory
        File lOrderDir = new File(pOrderMsg.getString("workdir"));
        File lOrderArchiveDir = new File(pOrderMsg.getString("archivedir"));

        // Files are handled in whatever order listFiles returns, which is unspecified.
        for (File lFile : lOrderDir.listFiles()) {
            String lXmlRequestBody;
            try {
                // The file is read whole as UTF-8 and posted unchanged as the request body.
                lXmlRequestBody = IOUtils.toString(lFile.toURI(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // Unlike the two GET calls, no token is appended to this endpoint.
            String lResponse = sendRequest(lXmlRequestBody, "POST", pOrderMsg.getString("uri") + "/inbound");
            try {
                // The reply is written as "response_" plus the original name, before the move. If
                // this write fails, the original stays in workdir and is posted again on the next
                // run.
                FileUtils.write(new File(lOrderArchiveDir.getAbsolutePath() + File.separator + "response_" + lFile.getName()), lResponse, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            File lArchivedFile = new File(lOrderArchiveDir.getAbsolutePath() + File.separator + lFile.getName());
            try {
                // commons-io moveFile fails when the destination already exists, so an archived
                // file with the same name stops the run.
                FileUtils.moveFile(lFile, lArchivedFile);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

    }


    /**
     * Sends one request and returns the response body as a string. A null body means no entity is
     * attached, which is how the GET calls are made.
     */
    private String sendRequest(String pXmlRequestBody, String pMethod, String pEndpoint) {
        String response = null;

        PROCESS_LOGGER.start("send request", 1);

        // A fresh client is built for each call. The try-with-resources closes it together with
        // the response.
        try (CloseableHttpClient httpClient = buildHttpClient()) {
            BasicResponseHandler httpResponseHandler = new BasicResponseHandler();
            HttpUriRequest httpRequest = buildRequest(pXmlRequestBody, pMethod, pEndpoint);

            try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequest)) {
                // BasicResponseHandler throws an HttpResponseException (an IOException) for any
                // status of 300 or above. That exception is wrapped below, and "send request" is
                // then never marked complete.
                response = httpResponseHandler.handleResponse(httpResponse);
                LOGGER.debug("response: {}", response);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        PROCESS_LOGGER.complete("send request", 1);

        return response;
    }

    private CloseableHttpClient buildHttpClient() {
        return HttpClientBuilder.create().build();
    }

    private HttpUriRequest buildRequest(String pXml, String pMethod, String pEndpoint) {
        LOGGER.debug("building web request");
        // XML bodies are labelled as form-urlencoded with a UTF-8 charset, not as an XML type.
        String mimeType = "application/x-www-form-urlencoded";
        String charset = "utf-8";
        ContentType contentType = ContentType.create(mimeType, Charset.forName(charset));

        LOGGER.debug("Content-Type: {}; charset={}", mimeType, charset);
        LOGGER.debug("body: {}", pXml);

        // RequestBuilder.create takes the method name as a string, so pMethod must be an HTTP verb
        // such as "GET" or "POST".
        RequestBuilder builder = RequestBuilder.create(pMethod).setUri(pEndpoint);
        if (pXml != null) {
            HttpEntity entity = new StringEntity(pXml, contentType);
            builder.setEntity(entity);
        }

        return builder.build();
    }

    /**
     * The entry point initialises logging first, then the task itself, then parses the command
     * line, and then runs execute().
     */
    public static void main(String[] args) {
        TechdataController lTask = new TechdataController();
        initLog();
        lTask.init();
        lTask.parseCommandline(args);
        lTask.execute();
    }
}
