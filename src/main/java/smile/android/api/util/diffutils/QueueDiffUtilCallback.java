/*
 * Supplies DiffUtil with an old and a new list of QueueObject entries so a list can be updated
 * with minimal changes. Items are matched by id, and getChangePayload returns an int tag for what
 * changed, which a bound view can use for a partial rebind.
 */
package smile.android.api.util.diffutils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;
import java.util.Objects;

public class QueueDiffUtilCallback extends DiffUtil.Callback {

    /**
     * Both lists are held by reference without copying, so they should stay unchanged while
     * DiffUtil runs.
     */
    private final List<QueueObject> oldList;
    private final List<QueueObject> newList;

    public QueueDiffUtilCallback(List<QueueObject> oldList, List<QueueObject> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Positions past either list's end, and null entries below, are reported as different
        // items instead of throwing.
        if(oldItemPosition >= oldList.size() || newItemPosition >= newList.size())
            return false;
        QueueObject old = oldList.get(oldItemPosition);
        QueueObject n = newList.get(newItemPosition);
        if(old == null || n == null)
            return false;
        return old.getId().equals(n.getId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        if(oldItemPosition >= oldList.size() || newItemPosition >= newList.size())
            return false;
        QueueObject old = oldList.get(oldItemPosition);
        QueueObject n = newList.get(newItemPosition);
        if(!Objects.equals(old.getMessage(), n.getMessage()))
            return false;

        return Objects.equals(old.toString(), n.toString());
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        if(oldList.get(oldItemPosition) == null || newList.get(newItemPosition) == null )
            return -1;
        QueueObject old = oldList.get(oldItemPosition);
        QueueObject n = newList.get(newItemPosition);
        if(old.getMessage() != n.getMessage())
            return 2;

        // Reached only when both entries are non-null. The payload is 9 when the names that
        // toString returns differ, and -1 when no tested field changed.
        if (!old.toString().equals(n.toString()))
            return 9;

        return -1;
    }
}
