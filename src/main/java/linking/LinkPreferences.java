package linking;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import deeplink.BranchConfig;

// Settings of the deep-link requests: the app-info API's base URL and the app's key.
public class LinkPreferences {

    private final Context context;

    public LinkPreferences(Context context) {
        this.context = context.getApplicationContext();
    }

    // The backend URL set for runs (system property), else the manifest's meta-data; always ends in
    // "/". One base URL is configured, so the caller's flag selects nothing here.
    public String getBaseUrl(boolean flag) {
        String url = System.getProperty("calsaro.backend.url");
        if (url == null) {
            try {
                Bundle metaData = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                url = metaData == null ? null : metaData.getString("com.calsaro.sdk.BACKEND_URL");
            } catch (PackageManager.NameNotFoundException e) {
                Logger.debug("getBaseUrl() : " + e.getMessage());
            }
        }
        return url == null || url.endsWith("/") ? url : url + "/";
    }

    // The live key of the app's link config.
    public String getApiKey() {
        return new BranchConfig(context).liveKey;
    }
}
