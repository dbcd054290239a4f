/*
 * The app's RecyclerView for layouts; an adapter that groups its rows implements SectionedAdapter
 * to name the section of each position (IndexLayoutManager jumps by those names).
 */
package smile.android.api.util.scrollrecyclerlistview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class ObservableRecyclerView extends RecyclerView {
    public interface SectionedAdapter {
        String getSectionName(int position);
    }

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
