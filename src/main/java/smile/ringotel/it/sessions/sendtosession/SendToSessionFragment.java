package smile.ringotel.it.sessions.sendtosession;

import androidx.fragment.app.Fragment;

import smile.cti.client.ContactInfo;

/**
 * The list of chats to send something to; its host hears which contact or row was picked.
 */
public class SendToSessionFragment extends Fragment {

    public interface OnAddToChatListFragmentInteractionListener {

        void onAddToChatListFragmentInteraction(ContactInfo contactinfo);

        void onAddToChatListFragmentInteraction(int position, boolean isSms);
    }
}
