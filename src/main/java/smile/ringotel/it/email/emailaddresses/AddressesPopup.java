/*
 * A PopupWindow that lists matching email contacts through an AddressesAdapter, spanning the
 * screen width minus a margin on each side. collectAddresses is the entry point while typing: it
 * refilters, and dismisses the popup when nothing matches or resizes it to fit the matches. clear
 * resets the filter so all contacts are listed and then dismisses. This class never shows itself.
 */
package smile.ringotel.it.email.emailaddresses;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import smile.R;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.util.images.ImageCache;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.email.EmailReplyActivity;

public class AddressesPopup extends PopupWindow {

    private final EmailReplyActivity context;
    private final AddressesAdapter profileDataAdapter;

    public AddressesPopup(final EmailReplyActivity context) {
        super(context);
        this.context = context;
        final LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.mentions_list, null);
        setContentView(view);
        int imageViewMargin = MobileApplication.getApplicationResources()
                .getDimensionPixelSize(R.dimen.chat_imagepane_margin);
        // One chat_imagepane_margin is taken off each side of the screen width.
        setWidth(ClientApplication.SCREEN_WIDTH - 2 * imageViewMargin);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        final RecyclerView mentionsList = view.findViewById(R.id.mentionsList);
        profileDataAdapter = new AddressesAdapter(context);
        mentionsList.setLayoutManager(new LinearLayoutManager(context));
        mentionsList.setAdapter(profileDataAdapter);

        // The adapter is still empty here, so the first height covers zero items: two item heights
        // plus two margins.
        setHeight();

    }

    public void clear(){
        profileDataAdapter.updateAddresses("");
        dismiss();
        // After clear the adapter holds every contact, so this height is computed for the full
        // list and is usually the capped value.
        setHeight();
    }

    public void collectAddresses(final String mentionString){
        profileDataAdapter.updateAddresses(mentionString);
        // An empty result goes through clear, which leaves the adapter showing all contacts again
        // while the popup is hidden.
        if (profileDataAdapter.getItemCount() == 0) clear();
        else setHeight();
    }

    private void setHeight(){
        final int visibleItemsNumber = profileDataAdapter.getItemCount();
        // The item height is the mentions_layout_height dimension multiplied by
        // ImageCache.density.
        final int itemHeight = (int) (context.getResources().getDimensionPixelSize(R.dimen.mentions_layout_height) * ImageCache.density);
        final int margin = context.getResources().getDimensionPixelSize(R.dimen.item_halfpadding);
        // Room for two extra items is added on top of the matches; with 3 matches, itemHeight 100
        // and margin 8 this gives (3+2)*100+16 = 516, and if maxImageSize is 800 the height is
        // capped at 400.
        final int mentionsListHeight = (visibleItemsNumber + 2) * itemHeight + 2 * margin;
        if (mentionsListHeight > ImageCache.maxImageSize /2){
            setHeight(ImageCache.maxImageSize/2);
        } else setHeight(mentionsListHeight);
    }
}
