/*
 * Reads a single JSON object from the file set by setInFilename and writes its XML form, wrapped
 * in an element named by the root element name, to the output file.
 */
package nl.veltetra.roe.tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import nl.knowledgeplaza.util.FileUtil;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.XML;

public class TransformJsonToXml extends AbstractTask {
    private String iInFilename;
    private String iOutFilename;
    private String iRootElementName;

    public String getInFilename() {
        return iInFilename;
    }

    public void setInFilename(String pInFilename) {
        iInFilename = pInFilename;
    }

    public String getOutFilename() {
        return iOutFilename;
    }

    public void setOutFilename(String pOutFilename) {
        iOutFilename = pOutFilename;
    }

    public String getRootElementName() {
        return iRootElementName;
    }

    public void setRootElementName(String pRootElementName) {
        iRootElementName = pRootElementName;
    }

    @Override
    public String getTaskDescription() {
        return "Transform Json To XML";
    }

    @Override
    protected Class<? extends AbstractTask> getImplementingClass() {
        return TransformJsonToXml.class;
    }

    @Override
    protected void work() {
        PROCESS_LOGGER.start(getTaskDescription());
        try (InputStream lJsonStream = new FileInputStream(getInFilename())) {
            JSONTokener lTok = new JSONTokener(lJsonStream);
            // The tokener must yield a JSON object at top level; a parse failure throws org.json's
            // unchecked JSONException, which leaves work unwrapped.
            JSONObject lObj = new JSONObject(lTok);

            FileUtil.writeToFile(getOutFilename(), false, XML.toString(lObj, getRootElementName()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Completion is logged only when reading and writing succeeded; an IOException is rethrown
        // wrapped and skips this line.
        PROCESS_LOGGER.complete(getTaskDescription());
    }
}
