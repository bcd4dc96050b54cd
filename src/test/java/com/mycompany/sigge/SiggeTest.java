/*
 * Drives the JavaFX program end to end through its real windows and checks what it leaves behind.
 * The toolkit starts once, and each test begins with no windows, no saved session and no printer
 * aliases. The helpers find stages by title and nodes by type or button text, and they fire
 * controls on the FX thread through fx(). The tests expect the service at ConfigManager.API_URL to
 * accept mesero with password 1234, and print services named Cocina and Barra to exist. Output
 * sent to Cocina is read back from the file COCINA.
 */
package com.mycompany.sigge;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SiggeTest {

    /**
     * The tests check for config.bin and printers.json in this folder, and clean() deletes both
     * between tests.
     */
    private static final Path DIR = Paths.get(System.getProperty("user.home"), ".sigge");
    /**
     * Read as the output of the Cocina print service; only bytes added after a size recorded by
     * size() are counted.
     */
    private static final Path COCINA = Paths.get("/tmp/sigge/Cocina.prn");
    private static final String PEDIDOS = ConfigManager.API_URL + "pedidos/";

    /**
     * Platform.startup may be called only once per JVM, and setImplicitExit(false) keeps the
     * toolkit alive when closeWindows hides every window, so later runLater calls still run.
     */
    @BeforeAll
    static void toolkit() {
        Platform.startup(() -> Platform.setImplicitExit(false));
    }

    @BeforeEach
    void clean() throws Exception {
        closeWindows();
        ConfigManager.deleteConfig();
        Files.deleteIfExists(DIR.resolve("printers.json"));
    }

    @Test
    void startOpensTheWindowOfTheSession() throws Exception {
        // With no saved config the login window appears; after a login, a fresh start goes
        // straight to Formulario, so the saved token is reused.
        start();
        assertNotNull(window("Inicio de sesión"));
        login("1234");
        closeWindows();
        start();
        assertNotNull(window("Formulario"));
        assertNull(window("Inicio de sesión"));

        closeWindows();
        // A token the service does not accept must make start delete config.bin and show the login
        // window again.
        ConfigManager.saveConfig(new AppConfig(ConfigManager.API_URL + "login/", "vencido"));
        start();
        assertFalse(Files.exists(DIR.resolve("config.bin")));
        assertNotNull(window("Inicio de sesión"));
    }

    @Test
    void loginSavesTheTokenAndOpensFormulario() throws Exception {
        // A wrong password keeps the login window open and saves nothing.
        login("equivocada");
        assertNotNull(window("Inicio de sesión"));
        assertNull(ConfigManager.loadConfig());

        login("1234");
        assertNotNull(ConfigManager.loadConfig().getAuthToken());
        assertTrue(ConfigManager.isLoggedIn());
        assertNotNull(window("Formulario"));
        assertNull(window("Inicio de sesión"));
    }

    @Test
    void printerAliasesAreSaved() throws Exception {
        login("1234");
        fx(() -> {
            button(window("Formulario"), "Configurar").fire();
            return null;
        });
        Stage setup = window("configuracion de impresoras");
        @SuppressWarnings("unchecked")
        TableView<PrinterRow> table = nodes(setup, TableView.class).get(0);
        // Rows are listed from the installed print services, so the machine must have Cocina and
        // Barra.
        List<String> names = table.getItems().stream().map(PrinterRow::getPrinterName).toList();
        assertTrue(names.containsAll(List.of("Cocina", "Barra")), names.toString());

        // Saving with no alias set gives a warning Alert and writes no file.
        assertEquals("Advertencia", fireAndAnswer(button(setup, "Guardar configuración")));
        assertFalse(Files.exists(DIR.resolve("printers.json")));

        // Sends the same commit event a finished cell edit would, on column 1 of the Cocina row
        // with value "cocina", so the column's commit handler runs without opening a cell editor.
        fx(() -> {
            @SuppressWarnings("unchecked")
            TableColumn<PrinterRow, String> alias = (TableColumn<PrinterRow, String>) table.getColumns().get(1);
            Event.fireEvent(alias, new TableColumn.CellEditEvent<>(table,
                    new TablePosition<>(table, names.indexOf("Cocina"), alias), TableColumn.editCommitEvent(), "cocina"));
            return null;
        });
        // The saved JSON maps alias to printer name, and a successful save closes the window.
        assertEquals("Éxito", fireAndAnswer(button(setup, "Guardar configuración")));
        assertEquals("Cocina", new JSONObject(Files.readString(DIR.resolve("printers.json"))).getString("cocina"));
        assertFalse(setup.isShowing());
    }

    @Test
    void urlStatusFollowsTheTypedUrl() throws Exception {
        login("1234");
        Stage form = window("Formulario");
        TextField url = nodes(form, TextField.class).get(0);
        Circle circle = nodes(form, Circle.class).get(0);
        // a host that takes the connection and never answers
        try (ServerSocket slow = new ServerSocket(0)) {
            // Each pair is a typed URL and its expected circle colour: green for the orders URL
            // and for an unrouted path on the same host, red for a closed port and for a host that
            // never answers, and gray for an empty field.
            for (Object[] c : new Object[][] {{PEDIDOS, Color.LIMEGREEN}, {ConfigManager.API_URL + "nada/", Color.LIMEGREEN},
                    {"http://localhost:9/", Color.RED}, {"http://localhost:" + slow.getLocalPort() + "/", Color.RED}, {"", Color.GRAY}}) {
                fx(() -> {
                    url.setText((String) c[0]);
                    return null;
                });
                // Twenty-five no-op tasks, 100 ms apart, measure how long the FX queue waits; a
                // status check blocking the FX thread shows up as a wait over 0.5 s. After about
                // 2.5 s the colour must also have settled, even for the silent host.
                long worst = 0;
                for (int i = 0; i < 25; i++) {
                    Thread.sleep(100);
                    long t = System.nanoTime();
                    fx(() -> null);
                    worst = Math.max(worst, System.nanoTime() - t);
                }
                assertTrue(worst < 500_000_000L, "la ventana se congela con " + c[0]);
                assertEquals(c[1], fx(circle::getFill), (String) c[0]);
            }
        }
    }

    @Test
    void enviarPrintsTheOrdersOfEachAlias() throws Exception {
        // Only the cocina alias maps to a printer, so only its orders should print.
        Files.createDirectories(DIR);
        Files.writeString(DIR.resolve("printers.json"), "{\"cocina\": \"Cocina\"}");
        login("1234");
        try (ServerSocket slow = new ServerSocket(0)) {
            // Enviar against a host that never answers must hand the FX thread back within 0.5 s.
            assertTrue(enviar("http://localhost:" + slow.getLocalPort() + "/") < 500_000_000L, "la ventana se congela");
        }
        long before = size();
        enviar(PEDIDOS);
        String hex = "";
        // Polls for up to 40 × 500 ms = 20 s, until two cut commands have appeared in the new
        // bytes.
        for (int i = 0; i < 40 && count(hex, "1d5630") < 2; i++) {
            Thread.sleep(500);
            hex = HexFormat.of().formatHex(newBytes(before));
        }
        // the two "cocina" orders: one raster (GS v 0) and one cut (GS V) each; the others have no printer here
        assertEquals(2, count(hex, "1b61311d7630"));
        assertEquals(2, count(hex, "1d5630"));
    }

    @Test
    void printPdfSendsThePdfAsIs() throws Exception {
        // A one-page blank PDF built in memory.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        PrintService cocina = Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null))
                .filter(p -> p.getName().equals("Cocina")).findFirst().orElseThrow();
        long before = size();
        PrinterSetup.printPdf(pdf.toByteArray(), cocina);
        // Waits up to 20 s until at least as many bytes as the PDF have arrived; the exact match
        // then shows the bytes were not converted.
        for (int i = 0; i < 40 && newBytes(before).length < pdf.size(); i++) {
            Thread.sleep(500);
        }
        assertArrayEquals(pdf.toByteArray(), newBytes(before));
    }

    private static void closeWindows() throws Exception {
        fx(() -> {
            // Hiding a window removes it from Window.getWindows(), so the loop iterates over a
            // copy.
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    private static void start() throws Exception {
        fx(() -> {
            // A new App and Stage each time, as on a fresh launch; both are created on the FX
            // thread.
            new App().start(new Stage());
            return null;
        });
    }

    /** Starts the program unless its login window is open, and logs in there as mesero with this password. */
    private static void login(String password) throws Exception {
        if (window("Inicio de sesión") == null) start();
        Stage login = window("Inicio de sesión");
        fx(() -> {
            List<TextField> fields = nodes(login, TextField.class);
            // TextFields are found in scene-graph order: URL, user, then password. A PasswordField
            // is a TextField subclass, so nodes() finds it.
            fields.get(0).setText(ConfigManager.API_URL + "login/");
            fields.get(1).setText("mesero");
            fields.get(2).setText(password);
            button(login, "Iniciar sesión").fire();
            return null;
        });
    }

    /** Types the URL in Formulario and presses "Enviar"; returns how long the window was busy, in nanoseconds. */
    private static long enviar(String url) throws Exception {
        // The measured time includes queuing on the FX thread and running the Enviar handler.
        long t = System.nanoTime();
        fx(() -> {
            Stage form = window("Formulario");
            nodes(form, TextField.class).get(0).setText(url);
            button(form, "Enviar").fire();
            return null;
        });
        return System.nanoTime() - t;
    }

    /** Fires the button and answers the Alert it shows; returns the Alert's title. */
    private static String fireAndAnswer(Button button) throws Exception {
        AtomicReference<String> title = new AtomicReference<>();
        fx(() -> {
            // This is queued before the button fires. If the Alert is shown with showAndWait, its
            // nested event loop runs this task, which reads the dialog's title and presses OK so
            // fire() can return. If no dialog is open when it runs, the title stays null.
            Platform.runLater(() -> Window.getWindows().stream()
                    .filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst().ifPresent(w -> {
                        title.set(((Stage) w).getTitle());
                        ((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.OK)).fire();
                    }));
            button.fire();
            return null;
        });
        return title.get();
    }

    private static <T> T fx(Callable<T> call) throws Exception {
        // Called on the FX thread, task.get would block the very thread that must run the task
        // until the 30 s timeout, so the call runs directly.
        if (Platform.isFxApplicationThread()) return call.call();
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    /**
     * Gives null when no showing Stage has exactly this title.
     */
    private static Stage window(String title) throws Exception {
        return fx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && title.equals(s.getTitle())).findFirst().orElse(null));
    }

    /**
     * Walks depth first from the root, root included, so results follow the scene graph's child
     * order.
     */
    private static <T> List<T> nodes(Window window, Class<? super T> type) {
        List<T> found = new ArrayList<>();
        walk(window.getScene().getRoot(), type, found);
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T> void walk(Node node, Class<? super T> type, List<T> found) {
        // isInstance also matches subclasses of type.
        if (type.isInstance(node)) found.add((T) node);
        if (node instanceof Parent p) p.getChildrenUnmodifiable().forEach(n -> walk(n, type, found));
    }

    private static Button button(Window window, String text) {
        // The first Button whose text matches exactly; throws if there is none.
        return SiggeTest.<Button>nodes(window, Button.class).stream().filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
    }

    private static long size() throws IOException {
        return Files.exists(COCINA) ? Files.size(COCINA) : 0;
    }

    private static byte[] newBytes(long before) throws IOException {
        byte[] all = Files.exists(COCINA) ? Files.readAllBytes(COCINA) : new byte[0];
        // The Math.min keeps the range valid if the file got shorter than before.
        return Arrays.copyOfRange(all, (int) Math.min(before, all.length), all.length);
    }

    /**
     * Counts byte-aligned occurrences of code in a hex string. A match at an odd index straddles
     * two bytes and is skipped: in "a1d56300", "1d5630" is found at index 1 and not counted.
     */
    private static int count(String hex, String code) {
        int n = 0;
        for (int i = hex.indexOf(code); i >= 0; i = hex.indexOf(code, i + 2)) {
            if (i % 2 == 0) n++;
        }
        return n;
    }
}
