/*
 * Declares yes/no checks for syncing (result handling, expiry, key validity, retry, pending work
 * and send decisions), plus raw-list counting and limited record loading.
 */
package core.storage;

import records.SendRequest;
import records.SyncResult;

import java.util.List;

public interface SyncPolicy {

    boolean handle(SyncResult result);

    boolean isExpired(long expiry);

    boolean isKeyValid(String key);

    boolean canRetry();

    int countEntries(List rows);

    List loadRecords(int limit);

    boolean hasPending();

    boolean shouldSend(SendRequest request);

    boolean isAllowed(String mode);
}
