/*
 * Declares counters, option maps and batch reads over stored entries, with raw Map and List types
 * that leave element types to the implementing class.
 */
package core.storage;

import java.util.List;
import java.util.Map;

public interface StatsStore {
    int getStatusFor(long lastAttemptTime);

    int getEventCount();

    void setMaxEvents(int maxEventsToKeep);

    boolean isReady();

    void setOptions(Map options);

    Map getOptions();

    int getPendingCount();

    int countMatching(List entries);

    List getBatch(int max);
}
