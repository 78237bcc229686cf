package linking;

import android.content.Context;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

// Reads the link config the app ships as the asset link_config.json.
public final class AppConfigReader {

    static final String CONFIG_FILE = "link_config.json";

    // Null when the file is missing or not a JSON object.
    public static JSONObject readConfig(Context context) {
        try (InputStream input = context.getAssets().open(CONFIG_FILE)) {
            return new JSONObject(readText(input));
        } catch (Exception e) {
            Logger.debug("readConfig() : " + e.getMessage());
            return null;
        }
    }

    static String readText(InputStream input) {
        if (input == null) return "";
        Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }
}
