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
    private RecyclerView attachedView;

    /** The over-scroll mode of the list this manager is set on (given before or after). */
    public void setOverScrollMode(int mode) {
        overScrollMode = mode;
        if (attachedView != null) {
            attachedView.setOverScrollMode(overScrollMode);
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        attachedView = view;
        if (overScrollMode != -1) {
            view.setOverScrollMode(overScrollMode);
        }
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        attachedView = null;
    }
}
