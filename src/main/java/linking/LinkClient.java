/*
 * Each call to execute starts a new worker thread through BackgroundTask. The request supplies the
 * URL and method and receives the outcome through its callbacks, which run on that worker thread
 * after the connection is closed. Exactly one of onRequestSucceeded or handleFailure is called per
 * request.
 */
package linking;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Future;

import org.json.JSONObject;

// Runs a ServerRequest on a worker thread: a GET or POST to its URL, then onRequestSucceeded with
// the JSON answer, or handleFailure with the status (-1 when no answer came) and message.
public class LinkClient {

    private static final int TIMEOUT_MS = 10000;

    public Future<?> execute(final ServerRequest request) {
        return new BackgroundTask() {
            @Override
            public Object doInBackground(Object[] params) {
                run(request);
                return null;
            }
        }.executeTask();
    }

    private void run(ServerRequest request) {
        HttpURLConnection connection = null;
        JSONObject json = null;
        // Stays -1 only when the exception came before getResponseCode returned.
        int status = -1;
        String message;
        try {
            connection = (HttpURLConnection) new URL(request.getRequestUrl()).openConnection();
            connection.setRequestMethod(request.isGetRequest() ? "GET" : "POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            status = connection.getResponseCode();
            // Only 2xx reads the body; other codes read the error stream, and readText turns a
            // null stream into "".
            boolean success = status >= 200 && status < 300;
            message = AppConfigReader.readText(success ? connection.getInputStream() : connection.getErrorStream());
            // A 2xx body that is not a JSON object throws into the catch block, so handleFailure
            // gets the real status with the parse message.
            if (success) json = new JSONObject(message);
        } catch (Exception e) {
            message = e.getMessage();
            Logger.debug("run() : " + message);
        } finally {
            // The callbacks below run after the disconnect.
            if (connection != null) connection.disconnect();
        }
        if (json != null) {
            request.onRequestSucceeded(new ServerResponse(json), this);
        } else {
            request.handleFailure(status, message);
        }
    }
}
