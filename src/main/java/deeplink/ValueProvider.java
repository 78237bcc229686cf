/*
 * Base for providers whose check fills resolved; resolve runs check, ignores both its result and
 * the present flag, and returns resolved, which stays null until set.
 */
package deeplink;

import android.content.Context;

public abstract class ValueProvider {
    public abstract boolean check(Context context);

    public String resolved;
    public String primary;
    public String secondary;

    public String getSecondary() {
        return secondary;
    }

    public String resolve(Context context, boolean present) {
        check(context);
        return resolved;
    }

    public String getPrimary() {
        return primary;
    }
}
