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
}
