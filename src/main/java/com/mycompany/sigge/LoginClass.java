/*
 * Login window where the user types the login endpoint URL, a user name and a password, which are
 * sent as query parameters of a GET request. The token is cut out of the reply, stored with the
 * entered URL through ConfigManager, and the App callback opens the form. This window closes after
 * that. The request runs inside the button handler on the JavaFX thread, so the window is
 * unresponsive until it finishes.
 */
package com.mycompany.sigge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class LoginClass extends Application {
    
    /**
     * Receives the loginSuccessful callback.
     */
    private App app;
    private TextField urlField;
    private TextField userField;
    private PasswordField passwordField;
    
    public LoginClass(App app) {
        this.app = app;
    }
    
    @Override
    public void start(Stage primaryStage) {
        
        GridPane gp = new GridPane();
        gp.setPadding(new Insets(30));
        gp.setHgap(10);
        gp.setVgap(10);

        Label urlLabel = new Label("Url");
        Label userLabel = new Label("Usuario");
        Label passLabel = new Label("Contraseña");

        urlField = new TextField();
        userField = new TextField(); 
        userField.setPromptText("Ingrese el usuario");
        passwordField = new PasswordField();
        passwordField.setPromptText("Ingrese la contraseña");
        
        Button loginButton = new Button("Iniciar sesión");
        loginButton.setOnAction(e -> {
            String url = urlField.getText();
            String username = userField.getText();
            String password = passwordField.getText();

            System.out.println("Usuario: " + username);

            consultUrl(url, username, password);
        });

        gp.add(urlLabel, 0, 0);
        gp.add(urlField, 1, 0);
        gp.add(userLabel, 0, 1);
        gp.add(userField, 1, 1);
        gp.add(passLabel, 0, 2);
        gp.add(passwordField, 1, 2);
        gp.add(loginButton, 1, 3);

        VBox layout = new VBox(10, gp);
        layout.setAlignment(Pos.CENTER);
        Scene scene = new Scene(layout, 500, 400);

        primaryStage.setTitle("Inicio de sesión");
        primaryStage.setScene(scene);
        primaryStage.show();
        
    }

    private void consultUrl(String loginUrl, String user, String pass) {
        try {
            // The URL field must hold the endpoint without a query string, since ?u= is appended
            // directly.
            String urlString = loginUrl + "?u=" + URLEncoder.encode(user, StandardCharsets.UTF_8)
                    + "&p=" + URLEncoder.encode(pass, StandardCharsets.UTF_8);
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // getInputStream throws an IOException for 4xx and 5xx statuses, which leads to the
            // error alert.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            StringBuilder response = new StringBuilder();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();

            String jsonResponse = response.toString();
            // Splits the text instead of parsing JSON. For {"token": "abc"}, the first split
            // leaves abc"} at index 1 and the second keeps abc. A reply without the key yields a
            // one-element array, and the resulting ArrayIndexOutOfBoundsException is the failure
            // path.
            String token = jsonResponse.split("\"token\"\\s*:\\s*\"")[1].split("\"")[0];
            System.out.println("Token recibido");

            AppConfig config = new AppConfig(loginUrl, token);
            ConfigManager.saveConfig(config);

            app.loginSuccessful(token);

            // Reaches the login stage through a field's scene and closes it only after the form is
            // shown.
            Stage loginStage = (Stage) userField.getScene().getWindow();
            loginStage.close();

        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            new Alert(Alert.AlertType.ERROR, "No se pudo iniciar sesión.").show();
        }
    }

}
