/*
 * Starts the JavaFX client: if the server still accepts the stored token it opens the order form
 * on the primary stage, otherwise it shows the login window.
 */
package com.mycompany.sigge;

import javafx.application.Application;
import javafx.stage.Stage;

public class App extends Application {
    private String authToken = ""; 

    public static void main(String[] args) {
        launch(args); 
    }

    @Override
    public void start(Stage primaryStage) {
        if (ConfigManager.isLoggedIn()) {
            System.out.println("Ssion valida encontrada");
            new Formulario().start(primaryStage);
        } else {
        System.out.println("No hay sesion");
        LoginClass loginClass = new LoginClass(this);
        loginClass.start(primaryStage);
        }
    }

    /**
     * LoginClass calls this after saving the token. Formulario reads the token back from disk, so
     * it opens on a new stage while the login stage closes.
     */
    public void loginSuccessful(String token) {
        Stage formularioStage = new Stage();
        Formulario formulario = new Formulario();                
        
        formulario.start(formularioStage);
    }
}
