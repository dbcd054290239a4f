/*
 * A WebView whose every constructor builds it on a context derived from the given one through
 * createConfigurationContext with a freshly made Configuration. It also returns the current
 * vertical scroll range as the content height.
 */
package smile.android.api.util.viewers.web;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that is created with a configuration context derived from the given context.
 */
public class LollipopFixedWebView extends WebView {
    public LollipopFixedWebView(Context context) {
        super(getFixedContext(context));
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(getFixedContext(context), attrs, defStyle);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(getFixedContext(context), attrs, defStyleAttr, defStyleRes);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(getFixedContext(context), attrs, defStyleAttr, privateBrowsing);
    }


    /**
     * Static because it runs inside the super(...) argument, where no instance method may be
     * called yet. Each call makes a new context.
     */
    public static Context getFixedContext(Context context) {
        return context.createConfigurationContext(new Configuration());
    }

    /**
     * The scroll range of the last call.
     */
    int ContentHeight = 0;

    @Override
    public int getContentHeight() {
        // The scroll range is computed on each call, so a page loaded or grown since is measured.
        ContentHeight = computeVerticalScrollRange();
        return this.ContentHeight;
    }
}
