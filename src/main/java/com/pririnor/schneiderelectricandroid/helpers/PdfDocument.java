/*
 * Builds a quote PDF with iText from a product list and a user: a cover section with logo,
 * timestamp, the user's contact fields, the supplied intro text and footer, then table sections of
 * up to nine products each, the last one ending in a grand-total row. createPDF drives the whole
 * sequence and owns the shared _Document. createFile attaches a PdfWriter before the document is
 * opened, and every other helper only appends to that open document until createPDF closes it.
 * Amounts use a DecimalFormat built inside createPDF and are prefixed with the caller's currency
 * sign. The nested Style class and the two cell factories give the table cells their looks.
 */
package com.pririnor.schneiderelectricandroid.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.format.Time;

import com.pririnor.schneiderelectricandroid.R;
import com.pririnor.schneiderelectricandroidbm.Product;
import com.pririnor.schneiderelectricandroidbm.User;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import harmony.java.awt.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PdfDocument {

    /**
     * Sentinel price meaning "no list price". Rows and the total treat a product with this price
     * as "CONSULTAR" and leave it out of the sum.
     */
    public static final int NO_PRICE_NUMBER = -1;
    public static final String NO_PRICE_TEXT = "CONSULTAR";
    private static final String PDF_BODY_TEXT =
            "\nEstimado cliente:\n\n" +

                    "A continuación encontrará el detalle de referencias generado mediante cotiSE, la " +
                    "aplicación móvil de Lista de Precios de Schneider Electric Centroamérica. Los " +
                    "precios indicados son de lista sin impuestos. Sírvase contactar a nuestros " +
                    "distribuidores en todo el país para cotizar y comprar los productos aquí " +
                    "seleccionados.\n\n";

    private static final String PDF_BODY_LAST_TEXT =
            "En caso de tener alguna consulta adicional, favor comuníquese con nuestro " +
                    "Departamento de Ventas local o al teléfono: (000) 555-0100.\n\n" +
                    "Schneider Electric Centroamérica Ltda., le agradece su preferencia " +
                    "por nuestros productos, soluciones y servicios.\n\n\n\n\n\n\n";

    private static final String PDF_BODY_BOLD_TEXT = "Reciba un 5% de descuento adicional en " +
            "todas las cotizaciones que solicite por medio de cotiSE a nuestros Distribuidores " +
            "Autorizados.  Promoción válida del 1 de junio al 31 de octubre del 2014, aplican " +
            "restricciones.\n\n";

    /**
     * Output file name. It is joined to the external storage directory by createFile and
     * getFilePath, and is also exposed through getQuotePdfDocumentName.
     */
    private static final String QUOTE_PDF_DOCUMENT_NAME = "Solicitud de Cotización productos de "
            + "Schneider Electric.pdf";

    //region CONSTANTS

    private static final String PDF_FOOTER =
            "Schneider Electric Centroamérica Ltda.\n" +
                    "Tel: (000) 555-0100 Fax: (000) 555-0199\n" +
                    "E-mail: quotes@company.example\n" +
                    "www.company.example";

    private static final String PAGE_NUMBER_TEXT = "Página ";
    private static final int DATE_HEADER_INDEX = 0;
    private static final int COMPANY_HEADER_INDEX = 1;
    private static final int NAME_HEADER_INDEX = 2;
    private static final int PHONE_HEADER_INDEX = 3;
    private static final int MAIL_HEADER_INDEX = 4;
    private static final int GREETING_HEADER_INDEX = 5;
    /**
     * strftime-style pattern for android.text.format.Time.format: day/month/year, two spaces,
     * 24-hour time, then the AM/PM marker.
     */
    private static final String DATE_STRING_FORMAT = "%d/%m/%Y  %H:%M %p";
    private static final float TABLE_SPACING = 50;
    private static final int WIDTH_PERCENTAGE = 100;
    private static final int COLSPAN = 6;
    private static final int TABLE_TITLE_TEXT_SIZE = 22;
    private static final int TABLE_HEADER_TEXT_SIZE = 12;
    private static final int FIRST_PAGE_NUMBER = 1;
    private static final int LINE_FIRST_ELEMENT_NUMBER = 1;
    private static final int INITIAL_VALUE = 0;
    /**
     * Number of products placed in each table section; createPDF slices the list in steps of this
     * size.
     */
    private static final int PAGE_ROWS_CAPACITY = 9;
    private static final float CELL_MINIMUM_HEIGHT = 18f;
    private static final float CELL_INFORMATION_MINIMUM_HEIGHT = 50;
    private static final float VALUE_CELL_PADDING_BOTTOM = 5f;
    private static final float LABEL_CELL_PADDING_LEFT = 3f;
    private static final int QUALITY = 100;
    private static final String TABLE_MAIN_TITLE = "Listado de productos Schneider";
    private static final String[] HEADER_TITLES = {"Línea", "Cant.", "Catálogo", "Descripción",
            "Precio Ref.", "Total"};
    private static final Color TAB_GREEN = new Color(5, 148, 48);
    private static final Color GRAY_HEADER_COLOR = new Color(248, 248, 248);
    private static final String DOLLAR_SIGN = "$";
    /**
     * Prefixes indexed by the *_HEADER_INDEX constants. Index 0 adds nothing, and index 5 adds two
     * line breaks, so with empty text it acts as a spacer.
     */
    private static final String[] DOCUMENT_HEADER_INFORMATION = {"", "Compañía: ", "Nombre: ",
            "Teléfono: ", "E-mail:", "\n\n"};
    private static final String PRICE_DECIMAL_FORMAT = "%.2f";
    //endregion

    //region STYLES
    private static final float RELATIVE_WIDTHS[] = {0.4f, 0.5f, 1.2f, 1.7f, 0.9f, 1f};
    private static final int BORDER = 0;
    private static final float HEADER_BORDER_WIDTH_BOTTOM = 2f;
    private static final char COMMA_SIGN = ',';
    private static final char POINT_SIGN = '.';
    private static final float VALUE_CELL_BORDER_WIDTH_BOTTOM = 0.5f;
    private static final String SLASH_STRING = "/";
    private static final String TOTAL_STRING = "Precio de Referencia TOTAL";
    private static final float PADDING_TOP = 0;
    private static final float HEADER_PADDING_BOTTOM = 7;
    private static final int ARRAY_SIZE_FIX = -1;
    private static final int IMAGE_PERCENT_X = 27;
    private static final int IMAGE_PERCENT_Y = 27;
    private static final int MAXIMUM_DESCRIPTION_LENGTH = 78;
    private static final int MAXIMUN_DECIMALS = 2;
    private static final int MINIMUN_DECIMALS = 2;
    private static final int LABEL_CELL_BORDER_WIDTH_BOTTOM = 1;
    private static final int ZERO = 0;
    private static final int PDF_ERROR = -1;
    private static final String EMPTY_STRING = "";
    private static final String EMPTY_LINE = "\n";
    //endregion

    private int _ProductLineIndex = LINE_FIRST_ELEMENT_NUMBER;
    private Context _Context;
    private DecimalFormat _DecimalFormat;
    private File _File;
    private Document _Document;
    /**
     * Currency prefix for every amount. createPDF overwrites it with its pMoneySign argument
     * before any amount is formatted.
     */
    private String _MoneySign = "¢";
    /**
     * Text shown on the cover section, under the user header.
     */
    private String _FirstPageContent;
    /**
     * Footer paragraph repeated at the end of the cover and of every table section.
     */
    private String _Footer;
    /**
     * Title placed in the full-width first cell of every table. TABLE_MAIN_TITLE is not what is
     * used here.
     */
    private String _TableTitle;

    /**
     * Only stores the values. The file, the writer and the number format are created later, inside
     * createPDF.
     */
    public PdfDocument(Context pContext, String pFirstPageContent,
                       String pFooter, String pTableTitle) {
        _Context = pContext;
        _FirstPageContent = pFirstPageContent;
        _Footer = pFooter;
        _TableTitle = pTableTitle;
    }

    public File getFile() {
        return _File;
    }


    /**
     * _File holds the directory, not the PDF itself, so the name is appended here. Before
     * createPDF has run, _File is null and the string starts with "null".
     */
    public String getFilePath() {
        return _File + SLASH_STRING + QUOTE_PDF_DOCUMENT_NAME;
    }

    /**
     * pMoneySign replaces _MoneySign and is prefixed to every amount. The user must be non-null,
     * because its fields fill the header. Returns 0 once the file is written, -1 on any error.
     */
    public int createPDF(ArrayList<Product> list, User user, String pMoneySign)
    {
        // A fresh Document is created on each call, but _ProductLineIndex is set only at
        // construction. A second call on the same instance therefore continues the line numbering.
        _Document = new Document();

        try {

            _MoneySign = pMoneySign;
            int pageNumber = FIRST_PAGE_NUMBER;
            int lastElement = INITIAL_VALUE;
            int arrayListCapacity = PAGE_ROWS_CAPACITY;
            // Must run before open(), because the PdfWriter has to be attached to _Document before
            // the document is opened.
            createFile();
            _Document.open();
            setPdfHeader(user);
            // The trailing line breaks push the empty lines and the footer further down, below the
            // cover text.
            addPDFBody(_FirstPageContent + "\n\n\n\n\n\n");
            addPDFBody(EMPTY_LINE);
            addPDFBody(EMPTY_LINE);
            addPDFBody(_Footer);
            addPageNumber(pageNumber);
            pageNumber ++;

            // Starts from US digits and then swaps the separators, giving two fixed decimals with
            // a comma and point grouping; for example, 1234.5 becomes "1.234,50".
            _DecimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
            _DecimalFormat.setMaximumFractionDigits(MAXIMUN_DECIMALS);
            _DecimalFormat.setMinimumFractionDigits(MINIMUN_DECIMALS);
            DecimalFormatSymbols otherSymbols = _DecimalFormat.getDecimalFormatSymbols();
            otherSymbols.setDecimalSeparator(COMMA_SIGN);
            otherSymbols.setGroupingSeparator(POINT_SIGN);
            _DecimalFormat.setDecimalFormatSymbols(otherSymbols);

            boolean isLastpage = false;
            // lastElement is the start index of the slice and arrayListCapacity its exclusive end.
            // Example with 20 products: the slices are 0–8, then 9–17, then the end is clamped
            // from 27 to 20 so 18–19 form the last slice, which also gets the total.
            while (lastElement <= list.size() && !isLastpage) {

                ArrayList<Product> pageProducts = new ArrayList<Product>();

                // When the end reaches or passes the list size, it is clamped to the size and this
                // becomes the last pass. An empty list clamps to 0 on the first pass and yields a
                // table with only the header and a zero total.
                if (arrayListCapacity > list.size() || arrayListCapacity == list.size()) {
                    arrayListCapacity = list.size();
                    isLastpage = true;
                }

                // Copies this slice only. The total row still sums the whole list.
                for(int i = lastElement; i < arrayListCapacity; i++){
                    pageProducts.add(list.get(i));
                }

                // Each table section repeats the logo at its top.
                addImage(R.drawable.schneider_green_logo);

                PdfPTable table = new PdfPTable(HEADER_TITLES.length);
                table.setSpacingBefore(TABLE_SPACING);
                table.setWidthPercentage(WIDTH_PERCENTAGE);
                // The six widths must match the six columns, or iText rejects the table.
                table.setWidths(RELATIVE_WIDTHS);
                setTableHeader(table);

                addTableRowsInformation(pageProducts, table);
                // Only the final table gets the total row. On earlier passes an empty paragraph is
                // added to the document, before the table.
                if (isLastpage) {
                    addTotalProductRow(table, list);
                }
                else {
                    addPDFBody(EMPTY_LINE);
                }
                _Document.add(table);
                addPDFBody(_Footer);
                addPageNumber(pageNumber);
                pageNumber ++;

                // Both bounds advance together, so each slice keeps PAGE_ROWS_CAPACITY items until
                // the clamp above.
                lastElement += PAGE_ROWS_CAPACITY;
                arrayListCapacity += PAGE_ROWS_CAPACITY;
            }



        } catch (DocumentException | IOException e) {
            // Every path closes the document. A failure returns PDF_ERROR, a written file ZERO.
            _Document.close();
            return PDF_ERROR;
        } catch (Throwable e) {
            _Document.close();
            return PDF_ERROR;
        }

        _Document.close();
        return ZERO;
    }

    /**
     * Appends the "Página n" label after each section. The number comes from the counter in
     * createPDF, not from iText's page count.
     */
    private void addPageNumber(int pageNumber) throws DocumentException {
        Font headerFont = FontFactory.getFont(FontFactory.HELVETICA, 2, Font.NORMAL, Color.BLACK);
        Paragraph newParagraph = new Paragraph(PAGE_NUMBER_TEXT + pageNumber);
        newParagraph.setAlignment(Element.ALIGN_RIGHT);
        newParagraph.setFont(headerFont);
        _Document.add(newParagraph);
    }

    private void addPDFBody(String pParagraph) throws  DocumentException{
        Paragraph newParagraph = new Paragraph(pParagraph);
        newParagraph.setAlignment(Element.ALIGN_BOTTOM);
        _Document.add(newParagraph);
    }

    private void addPDFBoldBody(String pParagraph) throws  DocumentException{
        Font font = FontFactory.getFont(FontFactory.COURIER_BOLD, 12, Font.BOLDITALIC, Color.BLACK);
        Paragraph newParagraph = new Paragraph(pParagraph);
        newParagraph.setAlignment(Element.ALIGN_BOTTOM);
        newParagraph.setFont(font);
        _Document.add(newParagraph);
    }

    /**
     * Writes to the root of external storage. The directory and file are created if absent, and an
     * existing file of the same name is overwritten.
     */
    private void createFile() throws IOException, DocumentException{
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        _File = new File(path);
        if (!_File.exists()) {
            _File.mkdirs();
        }

        File file = new File(_File, QUOTE_PDF_DOCUMENT_NAME);
        if (!file.exists()) {
            file.createNewFile();
        }

        // The stream is not closed here; it is handed to the writer that is bound to _Document.
        FileOutputStream fOut = new FileOutputStream(file);
        PdfWriter.getInstance(_Document, fOut);
    }

    private void setPdfHeader(User user) throws DocumentException, IOException
    {
        Font headerFont = FontFactory.getFont(FontFactory.HELVETICA, 12, Font.NORMAL, Color.BLACK);

        // Timestamp of the moment the header is built, in the device's local time.
        Time now = new Time();
        now.setToNow();

        addImage(R.drawable.schneider_green_logo);

        // Index 0 has an empty prefix, so these two calls add a blank line and then the bare date.
        addHeaderInformation(DATE_HEADER_INDEX, EMPTY_LINE, headerFont);
        addHeaderInformation(DATE_HEADER_INDEX, now.format(DATE_STRING_FORMAT), headerFont);
        // Empty text with the greeting prefix yields only two line breaks, separating the date
        // from the contact fields.
        addHeaderInformation(GREETING_HEADER_INDEX, EMPTY_STRING, headerFont);

        // The user's getters go straight into the text, so a null field is printed as "null".
        addHeaderInformation(COMPANY_HEADER_INDEX, user.getCompany(), headerFont);
        addHeaderInformation(NAME_HEADER_INDEX, user.getName(), headerFont);
        addHeaderInformation(PHONE_HEADER_INDEX, user.getPhone(), headerFont);
        addHeaderInformation(MAIL_HEADER_INDEX, user.getEmail(), headerFont);
    }

    /**
     * Converts an Android drawable to PNG bytes so that iText can build an Image from them. PNG is
     * lossless, so QUALITY has no effect here.
     */
    private void addImage(int pResource) throws IOException, DocumentException
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap bitmap = BitmapFactory.decodeResource(_Context.getResources(), pResource);
        bitmap.compress(Bitmap.CompressFormat.PNG, QUALITY, stream);

        Image myImg = Image.getInstance(stream.toByteArray());

        myImg.setAlignment(Image.LEFT);

        float width = 210f;
        float height = 62f;

        // Fixed size in points, whatever the bitmap's own aspect ratio.
        myImg.scaleAbsolute(width, height);

        _Document.add(myImg);
    }

    /**
     * pHeaderInformationIndex must be between 0 and 5, the bounds of DOCUMENT_HEADER_INFORMATION.
     */
    private void addHeaderInformation(int pHeaderInformationIndex, String pInformation, Font pFont) throws DocumentException
    {
        Paragraph newParagraph = new Paragraph(DOCUMENT_HEADER_INFORMATION[pHeaderInformationIndex]+
                "" + pInformation , pFont);
        newParagraph.setAlignment(Element.ALIGN_LEFT);
        _Document.add(newParagraph);
    }

    private void setTableHeader(PdfPTable pTable) throws DocumentException {
        Font font = FontFactory.getFont(FontFactory.HELVETICA, TABLE_TITLE_TEXT_SIZE, Font.BOLD,
                TAB_GREEN);
        // The title cell spans all six columns, so it fills a row by itself before the column
        // labels.
        PdfPCell cell = new PdfPCell(new Phrase(_TableTitle, font));
        cell.setColspan(COLSPAN);
        Style.headerCellStyle(cell);
        pTable.addCell(cell);
        for (String headerTitle : HEADER_TITLES) {
            cell = createLabelCell(headerTitle);
            Style.labelCellStyle(cell);
            pTable.addCell(cell);
        }
    }

    /**
     * Adds exactly six cells per product, in HEADER_TITLES order, so each product fills one full
     * row.
     */
    private void addTableRowsInformation(ArrayList<Product> pProducts, PdfPTable table){

        for (Product product : pProducts)
        {
            // The line number continues across sections, so the second table starts at 10 rather
            // than 1.
            table.addCell(addRowCellInformation(""+_ProductLineIndex));
            table.addCell(addRowCellInformation("" + product.getQuantity()));
            table.addCell(addRowCellInformation(product.getCatalog()));
            // Descriptions are cut to 78 characters: a 100-character text keeps its first 78, a
            // 50-character one stays whole.
            int finalSubstringValue;
            if (product.getDescription().length() < MAXIMUM_DESCRIPTION_LENGTH)
                finalSubstringValue = product.getDescription().length();
            else
                finalSubstringValue = MAXIMUM_DESCRIPTION_LENGTH;
            table.addCell(addRowCellInformation(product.getDescription().substring(0,
                    finalSubstringValue)));
            // Both the price and the total columns show "CONSULTAR" for a product that has no
            // price.
            if (product.getPrice() == NO_PRICE_NUMBER) {
                table.addCell(addRowCellInformation(NO_PRICE_TEXT));
                table.addCell(addRowCellInformation(NO_PRICE_TEXT));
            } else {
                // Unit price, then price times quantity. With the sign "$", a price of 1234.5 and
                // a quantity of 3 give "$1.234,50" and "$3.703,50".
                table.addCell(addRowCellInformation(_MoneySign + _DecimalFormat.format(product.getPrice())));
                table.addCell(addRowCellInformation(_MoneySign +
                        _DecimalFormat.format(product.getPrice() * product.getQuantity())));
            }
            _ProductLineIndex++;
        }
    }

    /**
     * Routes every data cell through the value-cell factory, so all rows share one style.
     */
    private  PdfPCell addRowCellInformation(String pRowInformation){

        return createValueCell(pRowInformation);
    }

    //region STYLES
    /*
     * Estas clases se encargan del estilo de las celdas de las tablas.
     */
    public static class Style {

        /**
         * Gray title cell with no borders except a 2-point bottom rule.
         */
        public static void headerCellStyle(PdfPCell cell) {
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setPaddingTop(PADDING_TOP);
            cell.setPaddingBottom(HEADER_PADDING_BOTTOM);
            cell.setBackgroundColor(GRAY_HEADER_COLOR);
            cell.setBorder(BORDER);
            cell.setBorderWidthBottom(HEADER_BORDER_WIDTH_BOTTOM);
        }

        public static void labelCellStyle(PdfPCell cell) {
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setPaddingLeft(LABEL_CELL_PADDING_LEFT);
            cell.setPaddingTop(PADDING_TOP);
            cell.setBackgroundColor(TAB_GREEN);
            cell.setBorder(BORDER);
            cell.setBorderWidthBottom(LABEL_CELL_BORDER_WIDTH_BOTTOM);
            cell.setBorderColorBottom(Color.LIGHT_GRAY);
            cell.setMinimumHeight(CELL_MINIMUM_HEIGHT);
        }

        /**
         * Data cells are at least 50 points tall and have only a thin bottom rule.
         */
        public static void valueCellStyle(PdfPCell cell) {
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell.setPaddingTop(PADDING_TOP);
            cell.setPaddingBottom(VALUE_CELL_PADDING_BOTTOM);
            cell.setBorder(BORDER);
            cell.setBorderWidthBottom(VALUE_CELL_BORDER_WIDTH_BOTTOM);
            cell.setMinimumHeight(CELL_INFORMATION_MINIMUM_HEIGHT);
        }
    }
    //endregion

    private static PdfPCell createLabelCell(String text) {
        Font font = FontFactory.getFont(FontFactory.HELVETICA, TABLE_HEADER_TEXT_SIZE, Font.BOLD, Color.WHITE);
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        Style.labelCellStyle(cell);
        return cell;
    }

    /**
     * Black 12-point Helvetica, styled by Style.valueCellStyle.
     */
    private static PdfPCell createValueCell(String text) {
        Font font = FontFactory.getFont(FontFactory.HELVETICA, 12, Font.NORMAL, Color.BLACK);
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        Style.valueCellStyle(cell);
        return cell;
    }

    /**
     * Fills the six columns of one last row: four blank green cells, the label, then the grand
     * total.
     */
    private void addTotalProductRow(PdfPTable pTable, ArrayList<Product> pProducts){
        pTable.addCell(createLabelCell(EMPTY_STRING));
        pTable.addCell(createLabelCell(EMPTY_STRING));
        pTable.addCell(createLabelCell(EMPTY_STRING));
        pTable.addCell(createLabelCell(EMPTY_STRING));
        pTable.addCell(createLabelCell(TOTAL_STRING));
        pTable.addCell(createLabelCell(calculateQuoteTotal(pProducts)));
    }

    /**
     * Relies on _DecimalFormat already being set by createPDF. Example: price 10 with quantity 2,
     * an unpriced product, and price 2.5 with quantity 4 give 20 + 10 = 30, shown as "¢30,00".
     */
    private String calculateQuoteTotal(ArrayList<Product> pProducts) {
        double total = ZERO;
        for (Product product : pProducts) {
            if (product.getPrice() != NO_PRICE_NUMBER)
                total += product.getPrice() * product.getQuantity();
        }
        return _MoneySign + _DecimalFormat.format(total);
    }

    /**
     * Static access to the file name, so callers can find the PDF without an instance.
     */
    public static String getQuotePdfDocumentName() {
        return QUOTE_PDF_DOCUMENT_NAME;
    }
}
