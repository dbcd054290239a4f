/*
 * The vertical LinearLayoutManager of the app's lists, made for a RecyclerView or a Context.
 */
package smile.android.api.util.recylcerview;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MyLinearLayoutManager extends LinearLayoutManager {
    public MyLinearLayoutManager(Context context) {
        super(context);
    }

    public MyLinearLayoutManager(RecyclerView recyclerView) {
        this(recyclerView.getContext());
    }

    // group chat info screen
    private int overScrollMode = -1;

    /** The over-scroll mode of the list this manager is set on (given before or after). */
    public void setOverScrollMode(int mode) {
        overScrollMode = mode;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        if (overScrollMode != -1) {
            view.setOverScrollMode(overScrollMode);
        }
    }
}
