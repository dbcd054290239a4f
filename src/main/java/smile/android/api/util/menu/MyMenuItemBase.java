/*
 * A menu row: a table row with a label and, beside it, a smaller title line that is shown only
 * when it has its own text. setItemValue fills both from a MenuItemValue and tags the row with it,
 * so a click listener gets the value back from view.getTag().
 */
package smile.android.api.util.menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

public class MyMenuItemBase extends TableRow {
    private final TextView tvLabel;
    private final TextView tvTitle;

    public MyMenuItemBase(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        tvLabel = new TextView(context);
        tvTitle = new TextView(context);
        tvTitle.setVisibility(View.GONE);
        int gap = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics()));
        tvTitle.setPadding(gap, 0, 0, 0);
        addView(tvLabel);
        addView(tvTitle);
    }

    public TextView getTvLabel() {
        return tvLabel;
    }

    public TextView getTvTitle() {
        return tvTitle;
    }

    public void setItemValue(MenuItemValue itemValue) {
        setTag(itemValue);
        tvLabel.setText(itemValue.getTitle());
        String value = itemValue.getValue();
        boolean own = !TextUtils.isEmpty(value) && !value.equals(itemValue.getTitle());
        tvTitle.setText(own ? value : null);
        tvTitle.setVisibility(own ? View.VISIBLE : View.GONE);
    }
}
