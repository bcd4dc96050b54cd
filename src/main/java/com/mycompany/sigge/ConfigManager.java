/*
 * Keeps the login session on disk as a serialized AppConfig in a hidden folder under the user's
 * home directory. isLoggedIn loads the stored token and sends it as a Bearer header to the relogin
 * endpoint. It deletes the file when the server answers with any status other than 200. saveConfig
 * and deleteConfig are the only methods here that change the file.
 */
package com.mycompany.sigge;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ConfigManager {

    private static final Path APP_DIR = Paths.get(System.getProperty("user.home"), ".sigge");
    private static final Path CONFIG_FILE = APP_DIR.resolve("config.bin");
    /**
     * Every server URL is built from this base. The SIGGE_API environment variable replaces the
     * default, and its value must end with a slash because paths are appended directly.
     */
    static final String API_URL = System.getenv().getOrDefault("SIGGE_API", "https://demo.example/sigge/api/");
    private static final String RELOGIN_URL = API_URL + "reloginW/";


    public static void saveConfig(AppConfig config) throws IOException {
        Files.createDirectories(APP_DIR); 

        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(CONFIG_FILE.toFile()))) {
            oos.writeObject(config);
        }
    }

    /**
     * Returns null when nothing has been saved yet. Callers treat null the same way as a missing
     * token.
     */
    public static AppConfig loadConfig() throws IOException, ClassNotFoundException {
        if (!Files.exists(CONFIG_FILE)) {
            return null; 
        }

        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(CONFIG_FILE.toFile()))) {
            return (AppConfig) ois.readObject();
        }
    }
    
    public static boolean isLoggedIn() {

    try {
        AppConfig config = ConfigManager.loadConfig();

        if (config == null || config.getAuthToken() == null) {
            return false;
        }
        

        URL url = new URL(RELOGIN_URL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Authorization", "Bearer " +
                config.getAuthToken());

        int status = conn.getResponseCode();

        if (status == 200) {
            return true;
        } else {
            // Any status other than 200 discards the stored session, so the next launch goes to
            // the login window.
            deleteConfig();
            return false;
        }

    } catch (Exception e) {
        // A network failure returns false but keeps the file, unlike a rejected token.
        e.printStackTrace();
        return false;
        }
    }


    public static void deleteConfig() {
        try {
            Files.deleteIfExists(CONFIG_FILE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
