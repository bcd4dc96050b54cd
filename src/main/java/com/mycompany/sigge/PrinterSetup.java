/*
 * Maps aliases to printer names and turns PDFs into receipt-printer output. The setup window lists
 * every installed printer with an editable alias, preloaded from printers.json. Saving writes the
 * non-blank aliases back as a JSON object keyed by alias, which getPrinterByAlias reads to find a
 * print service. printPdfAsEscPosRaster renders each PDF page, trims the white space at the
 * bottom, thresholds it to black and white, and sends it as ESC/POS raster images ending in a full
 * cut.
 */
package com.mycompany.sigge;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper;
import com.github.anastaciocintra.output.PrinterOutputStream;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.print.Printer;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaSizeName;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONObject;

public class PrinterSetup {

    /**
     * Stores {alias: printerName}, so several aliases may share one printer but each alias names
     * exactly one.
     */
    private static final Path PRINTER_FILE =
            Paths.get(System.getProperty("user.home"), ".sigge", "printers.json");

    public static void show() {

        Stage stage = new Stage();
        TableView<PrinterRow> table = new TableView<>();
        table.setEditable(true);

        TableColumn<PrinterRow, String> printerCol =
                new TableColumn<>("Impresora");

        printerCol.setCellValueFactory(data ->
                new javafx.beans.property.SimpleStringProperty(
                        data.getValue().getPrinterName())
        );

        printerCol.setPrefWidth(350);

        TableColumn<PrinterRow, String> aliasCol =
                new TableColumn<>("Alias");

        aliasCol.setCellValueFactory(data ->
                new javafx.beans.property.SimpleStringProperty(
                        data.getValue().getAlias())
        );

        aliasCol.setCellFactory(
                javafx.scene.control.cell.TextFieldTableCell
                        .forTableColumn()
        );

        // Puts the typed text into the row object. Nothing reaches disk until the save button is
        // pressed.
        aliasCol.setOnEditCommit(e -> {
            e.getRowValue().setAlias(e.getNewValue());
        });

        aliasCol.setPrefWidth(200);
        
        table.getColumns().addAll(printerCol, aliasCol);
        
        
        Map<String, String> aliases = loadAliases();        // aliases.get("restobar") → "Printer1"

        for (Printer printer : Printer.getAllPrinters()) {
            String alias = null;
            // Reverse lookup from printer to alias. If several aliases name one printer, only the
            // first in HashMap order is shown, and saving keeps only that one.
            for (Map.Entry<String, String> entry : aliases.entrySet()) {
                if (printer.getName().equals(entry.getValue())) {
                    alias = entry.getKey();
                    break;
                }
            }
            table.getItems().add(new PrinterRow(printer.getName(), alias));
        }
        
        Button saveBtn = new Button("Guardar configuración");
        saveBtn.setOnAction(e -> saveAll(table, stage));

        VBox root = new VBox(10, table, saveBtn);
        root.setPadding(new Insets(15));

        stage.setScene(new Scene(root, 600, 400));
        stage.setTitle("configuracion de impresoras");
        stage.show();
    }

    /**
     * Rebuilds the whole file from the table rows. If two rows get the same alias, the later row
     * wins because put overwrites.
     */
    private static void saveAll(TableView<PrinterRow> table, Stage stage) {

        JSONObject json = new JSONObject();

        for (PrinterRow row : table.getItems()) {

            if (row.getAlias() == null || row.getAlias().isBlank()) {
                continue; 
            }

            json.put(row.getAlias(), row.getPrinterName());
        }

        // An empty mapping is never written, so clearing every alias leaves the old file in place.
        if (json.isEmpty()) {
            showAlert("Advertencia", "No se ingresó ningún alias.");
            return;
        }

        try {
            Files.createDirectories(PRINTER_FILE.getParent());
            Files.writeString(PRINTER_FILE, json.toString(2));
            showAlert("Éxito", "Configuración guardada correctamente.");
            stage.close();
        } catch (IOException e) {
            e.printStackTrace();
            showAlert("Error", "No se pudo guardar la configuración.");
        }
    }

    /**
     * Any read or parse error is logged and returns the entries copied so far, usually none.
     */
    private static Map<String, String> loadAliases() {

        Map<String, String> map = new HashMap<>();

        try {
            if (!Files.exists(PRINTER_FILE)) return map;

            JSONObject json = new JSONObject(Files.readString(PRINTER_FILE));
            for (String key : json.keySet()) {
                map.put(key, json.getString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Reads the file on every call, so newly saved aliases apply to the next order without a
     * restart. Returns null for a missing file, an unknown alias or an uninstalled printer. The
     * alias lookup is case-sensitive, but the printer name match ignores case.
     */
    public static PrintService getPrinterByAlias(String alias) {

        try {
            if (!Files.exists(PRINTER_FILE)) return null;

            JSONObject json = new JSONObject(Files.readString(PRINTER_FILE));
            String printerName = json.optString(alias, null);

            if (printerName == null) return null;

            for (PrintService ps : PrintServiceLookup
                    .lookupPrintServices(null, null)) {

                if (ps.getName().equalsIgnoreCase(printerName)) {
                    return ps;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Sends the PDF bytes unchanged as one letter-size copy. A service without PDF support rejects
     * the job with a PrintException.
     */
    public static void printPdf(byte[] pdfBytes, PrintService printer) throws PrintException {

        DocFlavor flavor = DocFlavor.BYTE_ARRAY.PDF;

        DocPrintJob job = printer.createPrintJob();
        PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
        attrs.add(new Copies(1));
        attrs.add(MediaSizeName.NA_LETTER);

        Doc doc = new SimpleDoc(pdfBytes, flavor, null);

        job.print(doc, attrs);
    }


    public static void printPdfAsEscPosRaster(
            byte[] pdfBytes,
            PrintService printerService
    ) throws IOException {

        int printerDotsWidth = 384;   // 384 dots ~ 48mm imprimibles a 203 dpi
        float renderDpi = 203f;
        printPdfAsEscPosRaster(pdfBytes, printerService, printerDotsWidth, renderDpi);
    }

    /**
     * Fewer than 4 bytes or a null service throw IllegalArgumentException, and a missing %PDF
     * header throws IOException. Try-with-resources closes EscPos, then the printer stream, then
     * the document.
     */
    public static void printPdfAsEscPosRaster(
            byte[] pdfBytes,
            PrintService printerService,
            int printerDotsWidth,
            float renderDpi
    ) throws IOException {

        if (printerService == null) throw new IllegalArgumentException("PrintService es null.");
        if (pdfBytes == null || pdfBytes.length < 4) throw new IllegalArgumentException("pdfBytes vacio.");

        String header = new String(pdfBytes, 0, Math.min(8, pdfBytes.length));
        if (!header.startsWith("%PDF")) throw new IOException("El contenido no (%PDF).");
        
        try (PDDocument doc = Loader.loadPDF(pdfBytes);
             PrinterOutputStream posOut = new PrinterOutputStream(printerService);
             EscPos escpos = new EscPos(posOut)
        ) {

            PDFRenderer renderer = new PDFRenderer(doc);

            RasterBitImageWrapper wrapper = new RasterBitImageWrapper();

            wrapper.setJustification(EscPosConst.Justification.Center);

            BitonalThreshold algorithm = new BitonalThreshold();

            // Each page becomes its own raster followed by two fed lines, with one cut after the
            // last page, so a multi-page PDF prints as one receipt.
            for (int page = 0; page < doc.getNumberOfPages(); page++) {

                BufferedImage img = renderer.renderImageWithDPI(page, renderDpi, ImageType.RGB);

                // A pixel counts as white when all three channels are at least 250. 120 rows of
                // margin stay below the last inked row.
                img = trimBottomWhite(img, 250, 120); 

                EscPosImage escposImage = new EscPosImage(
                        new CoffeeImageImpl(img),
                        algorithm
                );

                escpos.write(wrapper, escposImage);
                escpos.feed(2);
            }
            escpos.cut(EscPos.CutMode.FULL);
        }
    }
    
    /**
     * Scans rows from the bottom up and stops at the first row with a non-white pixel. It then
     * crops to that row plus the padding, limited to the image height. Example: h=1000, last inked
     * row 600 and padding 120 give lastY 720 and a 721-row image.
     */
    private static BufferedImage trimBottomWhite(BufferedImage img, int whiteThreshold, int bottomPaddingPx) {
    int w = img.getWidth();
    int h = img.getHeight();

    // queda en -1 si toda la imagen es blanca
    int lastY = -1;
    outer:
    for (int y = h - 1; y >= 0; y--) {
        for (int x = 0; x < w; x++) {
            int rgb = img.getRGB(x, y);

            int r = (rgb >> 16) & 0xFF;
            int g = (rgb >> 8) & 0xFF;
            int b =  rgb & 0xFF;

            // si el pixel no es “prácticamente blanco”, encontramos contenido
            if (!(r >= whiteThreshold && g >= whiteThreshold && b >= whiteThreshold)) {
                lastY = y;
                break outer;
}}}

    lastY = Math.min(h - 1, lastY + bottomPaddingPx);

    // With padding 120, lastY is at least min(h-1, 119), so this return happens only for images of
    // 10 rows or fewer. An all-white page (lastY -1) is cut to its top 120 rows.
    if (lastY < 10) return img;

    return img.getSubimage(0, 0, w, lastY + 1);
}
    
}
