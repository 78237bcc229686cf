/*
 * Sends a GET request for app data and hands the JSON body, or null on failure, to an optional
 * callback.
 */
package deeplink;

import android.content.Context;

import linking.LinkClient;
import linking.RequestPath;
import linking.ServerRequest;
import linking.ServerResponse;

import org.json.JSONObject;

public class AppInfoRequest extends ServerRequest {

    public final AppInfoRequest.LinkCallback listener;

    /**
     * Left empty: the listener field is final, so it cannot be cleared here.
     */
    @Override
    public void clearCallbacks() {

    }

    public AppInfoRequest(Context context, final AppInfoRequest.LinkCallback listener) {
        super(context, RequestPath.GetApp);
        this.listener = listener;
    }

    @Override
    public void handleFailure(int statusCode, String message) {
        // The null check lets callers pass no listener; the status code and message are dropped,
        // so a callback only sees null.
        if(listener != null){
            listener.onResult(null);
        }
    }

    @Override
    public boolean isGetRequest() {
        return true;
    }

    @Override
    public void onRequestSucceeded(ServerResponse response, LinkClient client) {
        if(listener != null){
            listener.onResult(response.getJson());
        }
    }

    @Override
    public String getRequestUrl(){
        // Joins base URL, request path, a slash and the API key with no separator check, so the
        // base URL and path must already fit together.
        return preferences.getBaseUrl(false) +
                getRequestPath() + "/" + preferences.getApiKey();
    }

    public interface LinkCallback{
        //called with the response data, or null when the request fails
        void onResult(JSONObject result);
    }
}
