/*
 * Reads a live and a test API key from the app manifest meta-data, then loads link settings from
 * app configuration on a background task and copies the URI-scheme object and the app-link strings
 * into public fields. All this runs in the constructor, so creating an instance may block the
 * calling thread for the wait in loadData.
 */
package deeplink;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;

import linking.AppConfigReader;
import linking.BackgroundTask;
import linking.JsonKey;
import linking.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class BranchConfig {

    public final String packageName;
    public final String liveKey;
    public final String testKey;
    public boolean fetched = false;
    public final List links;
    public  JSONObject linkData;

    public BranchConfig(Context context){
        links = new ArrayList<>();
        packageName = context.getPackageName();

        String apiKey = null;
        String testApiKey = null;

        try{
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);

            BaseBundle bundle = applicationInfo.metaData;
            // Without meta-data, or if the package lookup fails, both keys stay null.
            if(bundle != null){
                apiKey = bundle.getString("io.branch.sdk.BranchKey");
                testApiKey = applicationInfo.metaData.getString("io.branch.sdk.BranchKey.test");
            }
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }

        liveKey = apiKey;
        testKey = testApiKey;
        loadData(context);
    }

    // Waits up to 2.5 seconds for the background read of the link settings
    public final void loadData(Context context) {
        JSONObject deepLinkConfig = null;
        try{
            FetchTask task = new FetchTask();
            // get blocks until the task returns or the wait ends; a timeout, interruption or task
            // error lands in the catch, leaving fetched false and the link fields empty.
            deepLinkConfig = (JSONObject) task.executeTask(new Context[]{context}).get(2500L, TimeUnit.MILLISECONDS);
            // Set even when the task returned null, so fetched means the read finished, not that
            // data was found.
            fetched = true;
        }catch (Exception exception){
            Logger.debug(exception.getMessage());
        }

        if(deepLinkConfig != null){
            // optJSONObject and optJSONArray give null rather than throwing when a key is missing
            // or holds another type.
            linkData = deepLinkConfig.optJSONObject(JsonKey.URIScheme.getKey());
            JSONArray appLinks = deepLinkConfig.optJSONArray(JsonKey.AppLinks.getKey());

            if(appLinks != null){
                for (int i=0; i<appLinks.length(); i++){
                    links.add(appLinks.optString(i));
                }
            }
        }
    }

    public class FetchTask extends BackgroundTask {

        public JSONObject fetch(Context ...contexts){
            return AppConfigReader.readConfig(contexts[0]);
        }

        @Override
        public Object doInBackground(Object[] params) {
            return fetch((Context[]) params);
        }

    }

}
