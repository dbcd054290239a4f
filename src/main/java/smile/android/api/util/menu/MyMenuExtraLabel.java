/*
 * Sets up a menu label row: 16sp text in menu_item_foreground with normal style, 10px side
 * padding, and a full-width label with a bottom margin of alertdialog_margin.
 */
package smile.android.api.util.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TableRow;

import androidx.core.content.ContextCompat;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;

public class MyMenuExtraLabel extends MyMenuItemBase {

    public MyMenuExtraLabel(Context context) {
        super(context);

        super.getTvLabel().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        super.getTvLabel().setTextColor(ContextCompat.getColor(context, R.color.menu_item_foreground));
       // Keeps the current typeface family and only sets its style to normal.
       super.getTvLabel().setTypeface(super.getTvLabel().getTypeface(), Typeface.NORMAL);

        // setPadding takes pixels, so these 10s do not scale with screen density.
        super.setPadding(10,0,10,0);

        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT,1.0f
        );
        layoutParams.bottomMargin = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
        super.getTvLabel().setLayoutParams(layoutParams);
        super.setVisibility(View.VISIBLE);
    }
}
