/*
 * Streams each worksheet of an .xlsx workbook through Apache POI's SAX event model and writes it
 * to its own CSV file. work opens the package read-only and reads the shared strings and styles
 * once. For each sheet it hands the sheet's XML stream to processSheet, which drives
 * SheetToCsvContentsHandler through POI's startRow, cell and endRow callbacks. The handler writes
 * into that sheet's FileWriter and pads rows to iMinColumns, while work records each finished file
 * name in iOutputFileNames.
 */
package nl.veltetra.roe.tasks;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import nl.knowledgeplaza.util.FileUtil;

import org.apache.poi.openxml4j.exceptions.InvalidOperationException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.SAXHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class TransformExcelToCsv extends AbstractTask {
    private String iInputFileName;
    private List<String> iOutputFileNames = new ArrayList<>();
    /**
     * Column count used for padding in endRow and outputMissingRows; at zero, blank rows in a gap
     * come out as bare line breaks.
     */
    private int iMinColumns;

    public void setInputFileName(String pInputFileName) {
        iInputFileName = pInputFileName;
    }

    public void setMinColumns(int pMinColumns) {
        iMinColumns = pMinColumns;
    }

    public List<String> getOutputFileNames() {
        return iOutputFileNames;
    }

    @Override
    public String getTaskDescription() {
        return "Transform Excel file to CSV";
    }

    @Override
    protected Class<? extends AbstractTask> getImplementingClass() {
        return TransformExcelToCsv.class;
    }

    @Override
    protected void work() {
        File lExcelFile = new File(iInputFileName);

        try (OPCPackage lPackage = OPCPackage.open(lExcelFile.getAbsolutePath(), PackageAccess.READ)) {

            ReadOnlySharedStringsTable lSharedStrings = new ReadOnlySharedStringsTable(lPackage);
            XSSFReader lReader = new XSSFReader(lPackage);
            StylesTable lStyles = lReader.getStylesTable();

            // The cast gives access to getSheetName, which names the sheet whose stream next()
            // returned last.
            XSSFReader.SheetIterator lIterator = (XSSFReader.SheetIterator) lReader.getSheetsData();
            while (lIterator.hasNext()) {
                try (InputStream lStream = lIterator.next()) {
                    String lSheetName = lIterator.getSheetName();
                    String lProcess = String.format("Processing sheet %s", lSheetName);
                    PROCESS_LOGGER.start(lProcess, 1);
                    // Each sheet gets its own file, named from the input path as returned by
                    // stripExtention, a dash and the sheet name, e.g. sheet Orders of in/data.xlsx
                    // gives in/data-Orders.csv if .xlsx is dropped; an existing file is
                    // overwritten.
                    String lOutputFileName = String.format("%s-%s.csv", FileUtil.stripExtention(iInputFileName), lSheetName);
                    try (FileWriter lWriter = new FileWriter(lOutputFileName, false)) {
                        XSSFSheetXMLHandler.SheetContentsHandler lContentsHandler =
                                new SheetToCsvContentsHandler(lWriter);

                        processSheet(lStyles, lSharedStrings, lContentsHandler, lStream);
                    }
                    // The name is recorded only after the writer has closed; a failure in a later
                    // sheet stops work but leaves the earlier names listed.
                    iOutputFileNames.add(lOutputFileName);

                    PROCESS_LOGGER.complete(lProcess, 1);
                }

            }
        } catch (InvalidOperationException | IOException | OpenXML4JException | SAXException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Parses the content of one sheet and passes it to the given handler,
     * using the specified styles and shared-strings tables.
     */
    private void processSheet(
            StylesTable pStyles,
            ReadOnlySharedStringsTable pSharedStrings,
            XSSFSheetXMLHandler.SheetContentsHandler pSheetContentsHandler,
            InputStream pSheetStream) {
        // The formatter renders values as Excel displays them, so numbers arrive as formatted text
        // that cell later tests with Double.parseDouble.
        DataFormatter lFormatter = new DataFormatter();
        InputSource lSheetSource = new InputSource(pSheetStream);
        try {
            // The comments table is passed as null, so cell receives no comments, and false
            // selects cached formula results rather than formula text.
            ContentHandler lContentHandler = new XSSFSheetXMLHandler(
                    pStyles, null, pSharedStrings, pSheetContentsHandler, lFormatter, false);
            XMLReader lSheetReader = SAXHelper.newXMLReader();
            lSheetReader.setContentHandler(lContentHandler);
            lSheetReader.parse(lSheetSource);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the rows and cells of a sheet as CSV lines.
     */
    private class SheetToCsvContentsHandler implements XSSFSheetXMLHandler.SheetContentsHandler {
        /**
         * True until the first cell callback of a row, so the separator comma goes before every
         * cell except the first.
         */
        private boolean iFirstCellOfRow;
        /**
         * Zero-based index of the last row started; -1 before any row, so a first row numbered 0
         * produces no blank rows.
         */
        private int iCurrentRow = -1;
        private int iCurrentCol = -1;
        private FileWriter iWriter;

        public SheetToCsvContentsHandler(FileWriter pWriter) {
            iWriter = pWriter;
        }

        @Override
        public void startRow(int pRowNum) {
            // Prepare for this row
            outputMissingRows(pRowNum - iCurrentRow - 1);
            iFirstCellOfRow = true;
            iCurrentRow = pRowNum;
            iCurrentCol = -1;
        }

        private void outputMissingRows(int pNumber) {
            try {
                for (int i = 0; i < pNumber; i++) {
                    for (int j = 0; j < iMinColumns; j++) {
                        iWriter.append(',');
                    }
                    iWriter.append('\n');
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void endRow(int pRowNum) {
            // Ensure the minimum number of columns

            try {
                // One comma is appended for each index from iCurrentCol up to iMinColumns - 1, and
                // none once the row reached that column; e.g. with iMinColumns 5 and last column C
                // (index 2), three commas are added.
                for (int i = iCurrentCol; i < iMinColumns; i++) {
                    iWriter.append(',');
                }
                iWriter.append('\n');
            } catch (IOException e) {
                throw new RuntimeException(e);
            }


        }

        @Override
        public void cell(String pCellReference, String pFormattedValue, XSSFComment pComment) {
            if (iFirstCellOfRow) {
                iFirstCellOfRow = false;
            } else {
                try {
                    iWriter.append(',');
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            // gracefully handle missing CellRef
            if (pCellReference == null) {
                pCellReference = new CellAddress(iCurrentRow, iCurrentCol).formatAsString();
            }

            // Did we miss any cells?
            int lThisCol = (new CellReference(pCellReference)).getCol();
            // Gaps between cells become empty fields: after column A (index 0), a cell in D (index
            // 3) adds two commas on top of the separator already written.
            int lMissedCols = lThisCol - iCurrentCol - 1;
            for (int i = 0; i < lMissedCols; i++) {
                try {
                    iWriter.append(',');
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            iCurrentCol = lThisCol;

            // Number or string?
            try {
                // Text that parses as a double is written bare; anything else is quoted with inner
                // quotes doubled, so ab"c becomes "ab""c".
                Double.parseDouble(pFormattedValue);
                try {
                    iWriter.append(pFormattedValue);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } catch (NumberFormatException e) {
                try {
                    iWriter.append('"');
                    iWriter.append(pFormattedValue.replace("\"", "\"\""));
                    iWriter.append('"');
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        @Override
        public void headerFooter(String pText, boolean pIsHeader, String pTagName) {
            // Skip, no headers or footers in CSV
        }
    }

}
