/*
 * Sets up a bottom menu row whose label fills the width, with weight 1 and a fixed height from
 * start_button_hheight.
 */
package smile.android.api.util.menu;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TableRow;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;

public class MyMenuIBottom extends MyMenuItemBase {
    public MyMenuIBottom(Context context, IClose close) {
        super(context);
        // Dimension read in pixels from the application resources.
        int h = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                h, 1.0f
        );
        super.getTvLabel().setLayoutParams(layoutParams);
    }
}
