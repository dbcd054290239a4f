/*
 * A LinearLayout that passes every visibility change it is told about to an optional consumer.
 * onVisibilityChanged also fires when an ancestor's visibility changes, and the consumer gets only
 * the new visibility value, not which view changed.
 */
package smile.android.api.util.viewers.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import smile.android.api.util.function.Consumer;

public class LinearLayoutWithVisibilityControl extends LinearLayout {

    /**
     * May be null, and can be set at any time. While it is null, changes are ignored.
     */
    private Consumer<Integer> visibilityConsumer;

    public void setVisibilityConsumer(Consumer<Integer> visibilityConsumer) {
        this.visibilityConsumer = visibilityConsumer;
    }

    public LinearLayoutWithVisibilityControl(Context context) {
        super(context);
    }

    public LinearLayoutWithVisibilityControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutWithVisibilityControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LinearLayoutWithVisibilityControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (visibilityConsumer != null) {
            visibilityConsumer.accept(visibility);
        }
    }
}
