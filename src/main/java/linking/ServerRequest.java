/*
 * Base for deep-link calls. Subclasses choose GET or POST and handle the outcome, and LinkClient
 * calls them on its worker thread. The URL is the preferences' base URL followed by the path's
 * relative string.
 */
package linking;

import android.content.Context;

// A request to the deep-link API, executed by LinkClient.
public abstract class ServerRequest {

    public final LinkPreferences preferences;
    private final RequestPath requestPath;

    public ServerRequest(Context context, RequestPath requestPath) {
        this.preferences = new LinkPreferences(context);
        this.requestPath = requestPath;
    }

    public String getRequestPath() {
        return requestPath.getPath();
    }

    // The base URL already ends in "/".
    public String getRequestUrl() {
        return preferences.getBaseUrl(false) + getRequestPath();
    }

    public abstract boolean isGetRequest();

    public abstract void onRequestSucceeded(ServerResponse response, LinkClient client);

    /**
     * statusCode is -1 when no answer arrived; message is the error body, or the exception's
     * message.
     */
    public abstract void handleFailure(int statusCode, String message);

    public abstract void clearCallbacks();
}
