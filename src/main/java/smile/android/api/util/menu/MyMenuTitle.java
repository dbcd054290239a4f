/*
 * The heading row of a MyMenu: the title in bold, with the value beside it when it differs.
 */
package smile.android.api.util.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;

public class MyMenuTitle extends MyMenuItemBase {
    public MyMenuTitle(Context context) {
        super(context);
        getTvLabel().setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        getTvLabel().setTypeface(getTvLabel().getTypeface(), Typeface.BOLD);
        getTvTitle().setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics()));
        setPadding(padding, padding, padding, padding / 2);
    }
}
