/*
 * The unread-count badge on the app's launcher icon. applyCount broadcasts the launchers' common
 * BADGE_COUNT_UPDATE intent with the count and the app's launcher activity; a count of 0 removes
 * the badge.
 */
package smile.android.api.util.Bages;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class ShortcutBadger {
    static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";
    static final String EXTRA_BADGE_COUNT = "badge_count";
    static final String EXTRA_BADGE_PACKAGE = "badge_count_package_name";
    static final String EXTRA_BADGE_CLASS = "badge_count_class_name";

    private ShortcutBadger() {
    }

    /** Returns false when the app has no launcher activity to badge. */
    public static boolean applyCount(Context context, int badgeCount) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launch == null ? null : launch.getComponent();
        if (component == null) {
            return false;
        }
        Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE)
                .putExtra(EXTRA_BADGE_COUNT, Math.max(0, badgeCount))
                .putExtra(EXTRA_BADGE_PACKAGE, component.getPackageName())
                .putExtra(EXTRA_BADGE_CLASS, component.getClassName());
        context.sendBroadcast(intent);
        return true;
    }
}
