/*
 * Declares a module's campaign operations keyed by context and SDK instance: initialise,
 * foreground setup, sync, sync-and-reset and clearing, plus a migration that receives both an
 * unencrypted and an encrypted instance and database adapter.
 */
package messaging;

import core.Module;
import core.model.SdkInstance;

import android.content.Context;

import core.adapter.DbAdapter;

public interface CampaignManager extends Module {
    void onDatabaseMigration(
            Context context,
            SdkInstance unencryptedSdkInstance,
            SdkInstance encryptedSdkInstance,
            DbAdapter unencryptedDbAdapter,
            DbAdapter encryptedDbAdapter);

    void syncCampaigns(Context context, SdkInstance sdkInstance);

    void syncAndResetData(Context context, SdkInstance sdkInstance);

    void clearData(Context context, SdkInstance sdkInstance);

    void setupOnAppForeground(Context context);

    void initialise(Context context, SdkInstance sdkInstance);
}
