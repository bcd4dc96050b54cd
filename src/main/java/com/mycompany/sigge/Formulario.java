/*
 * Main window after login, with a printer-setup button, an order-list URL field with a live
 * reachability light, and a send button. Sending fetches that URL with the stored Bearer token and
 * expects JSON holding a success flag and a data array of orders. Each order's code is resolved to
 * a printer through the aliases saved by PrinterSetup. Then that order's PDF is downloaded from
 * the API and printed as an ESC/POS raster. All HTTP work runs off the JavaFX thread, and only the
 * light's colour is applied back on it.
 */
package com.mycompany.sigge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.CompletableFuture;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.json.JSONArray;
import org.json.JSONObject;

public class Formulario extends Application {

    private String authToken; 
    /**
     * Set in the timeline handler and cleared inside Platform.runLater, so both accesses happen on
     * the JavaFX thread. While it is true, ticks are skipped, so at most one probe is in flight
     * however slow the server is.
     */
    private boolean checking;

    @Override
    public void start(Stage primaryStage) {
        try {
            AppConfig config = ConfigManager.loadConfig();

            // A missing config or token returns before any control is built, so the stage is never
            // shown.
            if (config == null || config.getAuthToken() == null) {
                throw new IllegalStateException("No hay token");
            }

            authToken = config.getAuthToken();

        } catch (IOException | ClassNotFoundException | IllegalStateException e) {
            return;
        }

        GridPane gp = new GridPane();
        gp.setPadding(new Insets(10));
        gp.setHgap(10);
        gp.setVgap(10);

        Label configLabel = new Label("Configuración de impresora");
        Button configBtn = new Button("Configurar");
        configBtn.setOnAction(e -> PrinterSetup.show());
        
        
        Label urlLabel = new Label("Ingrese la URL:");
        TextField urlField = new TextField();
        Button sendButton = new Button("Enviar");



        sendButton.setOnAction(e -> {
            if (!urlField.getText().isEmpty()) {
                String url = urlField.getText();
                // Each click starts a separate thread so the blocking HTTP calls don't freeze the
                // window. Repeated clicks run their requests in parallel.
                new Thread(() -> hacerPeticion(url)).start();
            }
        });
        
        Circle statusCircle = new Circle(6, Color.GRAY); 

        // Every second it probes the typed URL: grey when the field is empty, green when the probe
        // succeeds, red otherwise.
        Timeline urlChecker = new Timeline(
                new KeyFrame(Duration.seconds(1), ev -> {
                    String url = urlField.getText();

                    if (url == null || url.isEmpty()) {
                        statusCircle.setFill(Color.GRAY);
                        return;
                    }

                    if (checking) {
                        return;
                    }
                    checking = true;
                    // The probe runs on the common pool. Platform.runLater hands the result back
                    // because scene nodes may only change on the JavaFX thread.
                    CompletableFuture.supplyAsync(() -> urlAvailable(url, 1000)).thenAccept(ok -> Platform.runLater(() -> {
                        checking = false;
                        statusCircle.setFill(ok ? Color.LIMEGREEN : Color.RED);
                    }));
                })
        );
        urlChecker.setCycleCount(Timeline.INDEFINITE);
        urlChecker.play();
        
        gp.add(configLabel, 0, 0);
        gp.add(configBtn, 1, 0);
        gp.add(urlLabel, 0, 1);
        gp.add(urlField, 1, 1);
        gp.add(new Label("Conexion de la URL:"), 0, 2);
        gp.add(statusCircle, 1, 2);
        gp.add(sendButton, 4, 4);

        VBox root = new VBox(gp);
        Scene scene = new Scene(root, 450, 250);
        primaryStage.setScene(scene);
        primaryStage.setTitle("Formulario");
        primaryStage.show();
    }

    /**
     * A HEAD request with the stored token, with timeoutMs applied to both connect and read. For
     * example, a 404 gives true and a 503 gives false. Any exception gives false.
     */
    private boolean urlAvailable(String urlString, int timeoutMs) {
        try {
            AppConfig config = ConfigManager.loadConfig();
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("HEAD"); // liviano (solo header)
            conn.setRequestProperty("Authorization", "Bearer " + config.getAuthToken());
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setInstanceFollowRedirects(true);

            int code = conn.getResponseCode();
            // disponible si responde (no 5xx)
            return code >= 200 && code < 500;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs on a worker thread and reads the token from disk again. Lines are joined without
     * separators. It stops quietly when success is absent or false. Each order needs ped_ide and
     * ped_cod strings; a missing key throws outside the loop and skips the remaining orders.
     */
    private void hacerPeticion(String urlString) {
    try {
        AppConfig config = ConfigManager.loadConfig();
        
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Authorization", "Bearer " + config.getAuthToken());

        // A non-200 status becomes an IOException, so it ends in the same stack-trace path as
        // network errors.
        if (connection.getResponseCode() != 200) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }

        BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            response.append(line);
        }
        br.close();

        JSONObject root = new JSONObject(response.toString());

        if (!root.optBoolean("success", false)) {
            return;
        }

        JSONArray data = root.getJSONArray("data");

        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);

            String pedIde = item.getString("ped_ide");
            String pedCod = item.getString("ped_cod");

            // The order code is the alias key in printers.json. An order with no mapped or no
            // installed printer is skipped with a console message.
            PrintService printer = PrinterSetup.getPrinterByAlias(pedCod);
            if (printer == null) {
                System.out.println("No existe impresora para alias: " + pedCod);
                continue;
            }

            imprimirPedido(pedIde, pedCod, printer, config.getAuthToken());
        }

    } catch (Exception e) {
        e.printStackTrace();
    }
}

    /**
     * Fetches one order's PDF with ide and cod URL-encoded as UTF-8, then rasterizes it to the
     * printer. Errors are logged and never reach the caller, so one failed order doesn't stop the
     * loop in hacerPeticion.
     */
    private void imprimirPedido(String pedIde, String pedCod, PrintService printer, String token) {
    try {
        String printUrl =
                ConfigManager.API_URL + "restobar_imprimir/?ide="
                        + URLEncoder.encode(pedIde, "UTF-8")
                        + "&cod=" + URLEncoder.encode(pedCod, "UTF-8");

        URL url = new URL(printUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("Accept", "application/pdf");

        int status = conn.getResponseCode();
        System.out.println("HTTP STATUS: " + status);
        System.out.println("Content-Type: " + conn.getContentType());

        if (status != 200) {
            System.out.println("No se pudo generar el PDF");
            return;
        }

        byte[] pdfBytes = conn.getInputStream().readAllBytes();

        // The %PDF check rejects an error body sent with status 200. Math.min stops bodies shorter
        // than 8 bytes from throwing.
        String header = new String(pdfBytes, 0, Math.min(8, pdfBytes.length));
        if (!header.startsWith("%PDF")) {
            System.out.println("⚠️ Respuesta no es PDF");
            return;
        }

        System.out.println("Printer elegido: " + printer.getName());
        for (PrintService ps : PrintServiceLookup.lookupPrintServices(null, null)) {
            System.out.println("Detectado: " + ps.getName());
        }

        PrinterSetup.printPdfAsEscPosRaster(pdfBytes, printer);

    } catch (Exception e) {
        e.printStackTrace();
    }
}
    
    public static void main(String[] args) {
        launch(args); 
    }

}
