package smile.ringotel.it.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import smile.cti.client.SessionInfo;

/**
 * A row of the sessions and calls lists: it holds the row's session, its view and the view that
 * shows the avatar; the subclass fills the row (bind), reloads the avatar (updateAvatar) and lets
 * go of what it holds when the row is recycled (dispose).
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    private View mView;
    private View imageView;
    private SessionInfo mItem;

    public BaseViewHolder(View view) {
        super(view);
    }

    public void setView(View view) {
        mView = view;
    }

    public View getView() {
        return mView;
    }

    public void setImageView(View imageView) {
        this.imageView = imageView;
    }

    public SessionInfo getItem() {
        return mItem;
    }

    public void setItem(SessionInfo item) {
        mItem = item;
    }

    public abstract void bind();

    public abstract void updateAvatar();

    /**
     * A recycled row keeps no taps for its old session (bind sets them again), and the subclass
     * drops its work.
     */
    public void onRecycled() {
        if (imageView != null) {
            imageView.setOnClickListener(null);
        }
        if (mView != null) {
            mView.setOnClickListener(null);
            mView.setOnLongClickListener(null);
        }
        dispose();
    }

    public abstract void dispose();
}
