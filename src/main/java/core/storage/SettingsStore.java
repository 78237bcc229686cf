/*
 * Declares a single storage contract that merges its own session, identity, link, event-queue and
 * request-building members with the sync rules of SyncPolicy and the counters of StatsStore, so
 * one implementing object answers for all three types. Only signatures are given here; how values
 * are kept, and in what order members must be called, is left to the implementing class.
 */
package core.storage;

import core.api.AccountDetails;

import user.UserData;

import core.attribute.AttributeLevel;

import core.model.DeviceAttribute;
import core.model.LinkProperties;
import core.model.ReferralParams;
import core.model.SdkInstance;
import core.model.SessionCallback;
import core.model.SessionParams;
import core.model.StateListener;

import exceptions.SdkException;

import records.DataRecord;
import records.EventInfo;
import records.EventRecord;
import records.RecordEntry;

import request.PendingRequest;

import response.ParsedResponse;

import session.UserSessionEntity;

import store.StoreDetails;

import timeout.TimeoutHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extending both parent interfaces means any SettingsStore can be passed where a SyncPolicy or a
 * StatsStore is expected.
 */
public interface SettingsStore extends SyncPolicy, StatsStore {

    /**
     * Raw Map, List and Set types are used throughout, so callers get untyped elements and must
     * cast them themselves.
     */
    Map getCustomData();

    String getDeviceId();

    void enqueueEvent(EventRecord event);

    long sumListValues(List items);

    void setLoggingEnabled(boolean logging);

    void resetTimers();

    void setIdentity(String id);

    long getRecordCountFor(DataRecord record);

    void clearSession();

    String serializeParams(UserData userData);

    void setLinkKey(String key);

    String getLinkUrl();

    long insertRecord(RecordEntry record);

    String getAppId();

    boolean isTrackingLimited();

    void setDebugMode(boolean debug);

    void setSyncing(boolean syncing);

    void flushQueue();

    void setParams(Map options);

    void addEvent(EventRecord e);

    void setUserId(String userId);

    boolean isFirstSession();

    void startNewSession();

    void setLastRunTime(long t);

    TimeoutHandler getTimeoutHandler();

    /**
     * Declared to throw JSONException, so callers of this and the other JSON-building members must
     * catch or pass on that checked exception.
     */
    ParsedResponse parseResponse(SdkInstance sdkInstance) throws JSONException;

    void setAppKey(String key);

    void setProperties(Map props);

    Map getAllProperties();

    void setKeys(Set keys);

    SessionParams getSessionParams();

    void setSessionToken(String sessionToken);

    String getSessionKey();

    void registerListener(StateListener listener);

    void markDirty();

    int getSyncCount();

    DeviceAttribute lookupResult(String key);

    void resetCounters();

    void setTrackingEnabled(boolean enabled);

    AccountDetails buildCloseRequest() throws JSONException;

    void cancelTimer();

    boolean isDebug();

    /**
     * Takes a size cap as an int; the same pattern appears in getRecentEvents and in the inherited
     * getBatch and loadRecords.
     */
    List getEventsBatch(int maxBatchSize);

    EventRecord createEvent(String eventName, AttributeLevel level);

    void setLinkResult(DeviceAttribute referringParams);

    PendingRequest getPendingRequest();

    long getSessionTime();

    boolean isCheckingLinks();

    /**
     * Takes a long named maxSyncTime, while getLastSyncTime reads a long back; no time unit is
     * declared for either here.
     */
    void setLastSync(long maxSyncTime);

    void setSessionTime(long time);

    StoreDetails getStorage();

    String getReferringLink();

    void setRetryCount(int retryCount);

    ReferralParams getReferralParams();

    void finishStartup();

    void setStorage(StoreDetails storeDetails);

    boolean isConfigured();

    long getCurrentTime();

    void setCheckingLinks(boolean checkingLinks);

    void setLoggedIn(boolean loggedIn);

    void setFirstLaunch(boolean firstLaunch);

    int deleteRecord(DataRecord record);

    long insertEvent(EventInfo info);

    boolean isLoggedIn();

    void setBatchSize(int batchSize);

    String getUserId();

    SessionCallback getSessionCallback();

    /**
     * Shares its three-argument parameter list with buildJsonRequest, so both build from the same
     * session, referral and instance inputs; this one returns an AccountDetails while
     * buildJsonRequest returns a JSONObject.
     */
    AccountDetails buildInstallRequest(SessionParams configuration, ReferralParams refParams, SdkInstance sdkInstance) throws JSONException;

    /**
     * The only member declaring two checked exceptions, SdkException and JSONException, both of
     * which callers must handle.
     */
    UserSessionEntity getDeviceInfo() throws SdkException, JSONException;

    LinkProperties getLinkProperties() throws JSONException;

    JSONObject buildJsonRequest(SessionParams configuration, ReferralParams refParams, SdkInstance sdkInstance) throws JSONException;

    long getLastRunTime();

    long getLastSyncTime();

    void setSessionValue(String key, String trackingId);

    void clearAll();

    int computeDelay(long lastRequest);

    String getSessionId();

    List getRecentEvents(int maxEvents);

    String getLastEvent();

    void setTimeoutHandler(TimeoutHandler timeoutHandler);

    void startSession();

    void stopSession();

    void setLinkPending(boolean linkPending);

    void setRequestCallback(SessionCallback sessionCallback);

    boolean isSyncing();

    int getRetryCount();

    void resetDeviceInfo();

    String getAppVersion();

    void setPendingRequest(PendingRequest pendingRequest);

    boolean isLinkPending();

    void setReferringLink(String referringLink);

    String getRemoteUrl();

    Set getKeysOrNull();

}
