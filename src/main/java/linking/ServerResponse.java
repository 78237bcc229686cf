/*
 * Wraps the JSON object of a 2xx deep-link answer handed to ServerRequest.onRequestSucceeded.
 */
package linking;

import org.json.JSONObject;

public class ServerResponse {

    private final JSONObject json;

    public ServerResponse(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
