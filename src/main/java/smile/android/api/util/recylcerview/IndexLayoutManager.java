/*
 * An alphabet strip beside a list. Touching or dragging over a letter scrolls the attached list
 * to the first row whose section name (from an ObservableRecyclerView.SectionedAdapter) starts
 * with that letter; "#" goes to the top.
 */
package smile.android.api.util.recylcerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;

/**
 * Shows a vertical strip of "#" and A to Z, each letter given an equal share of the height, and
 * scrolls an attached RecyclerView while the strip is touched or dragged. Until attach is called,
 * touches go unhandled. The touch height picks a letter, and scrollToLetter searches the adapter's
 * section names for the first row starting with it, or goes to row 0 for "#".
 */
public class IndexLayoutManager extends LinearLayout {
    private static final String LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private RecyclerView recyclerView;

    public IndexLayoutManager(Context context) {
        this(context, null);
    }

    public IndexLayoutManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int i = 0; i < LETTERS.length(); i++) {
            TextView letter = new TextView(context);
            letter.setText(String.valueOf(LETTERS.charAt(i)));
            letter.setGravity(Gravity.CENTER);
            letter.setTextSize(11);
            // A zero height with weight 1 gives every letter the same slice, which the index
            // arithmetic in onTouchEvent relies on.
            addView(letter, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    public void attach(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || getHeight() == 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Height 540 and y 100 give 100 / 540 * 27 = 5, which is "E"; the clamp keeps drags
            // above or below the strip on "#" or "Z".
            int i = (int) (event.getY() / getHeight() * LETTERS.length());
            scrollToLetter(LETTERS.charAt(Math.max(0, Math.min(LETTERS.length() - 1, i))));
        }
        // Consuming the down event is what keeps the move events of the drag coming.
        return true;
    }

    private void scrollToLetter(char letter) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int position = letter == '#' ? 0 : -1;
        if (position < 0 && adapter instanceof ObservableRecyclerView.SectionedAdapter) {
            ObservableRecyclerView.SectionedAdapter sections = (ObservableRecyclerView.SectionedAdapter) adapter;
            // A linear scan; with no row for the letter the position stays -1 and nothing scrolls.
            for (int p = 0; p < adapter.getItemCount(); p++) {
                String name = sections.getSectionName(p);
                if (name != null && !name.isEmpty() && Character.toUpperCase(name.charAt(0)) == letter) {
                    position = p;
                    break;
                }
            }
        }
        if (position < 0 || adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        // A zero offset puts the row at the top, where scrollToPosition would only bring it into
        // view.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
    }
}
