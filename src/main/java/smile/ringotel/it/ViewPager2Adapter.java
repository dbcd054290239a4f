package smile.ringotel.it;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import smile.MainActivity;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_calls.CallsFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.ContactsFragment;
import smile.ringotel.it.fragments.fragment_dial.DialFragment;
import smile.ringotel.it.fragments.fragment_menu.MenuFragment;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;
import smile.ringotel.it.fragments.fragment_speed_dial.SpeedDialFragment;

/**
 * The main screen's six tabs, by MainActivity's tab numbers: menu, contacts, sessions, calls, dial
 * and speed dial. getCurrentItem gives a tab's fragment once the pager has made it (null before).
 */
public class ViewPager2Adapter extends FragmentStateAdapter {

    private final MainActivity activity;
    private final Fragment[] fragments = new Fragment[6];

    public ViewPager2Adapter(MainActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment;
        switch (position) {
            case MainActivity.MENU_TAB:
                fragment = MenuFragment.newInstance();
                break;
            case MainActivity.CONTACTS_TAB:
                fragment = new ContactsFragment();
                break;
            case MainActivity.SESSIONS_TAB:
                fragment = SessionsFragment.newInstance();
                break;
            case MainActivity.CALLS_TAB:
                fragment = CallsFragment.newInstance();
                break;
            case MainActivity.DIAL_TAB:
                fragment = DialFragment.newInstance(false);
                break;
            default:
                fragment = new SpeedDialFragment();
                break;
        }
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getItemCount() {
        return fragments.length;
    }

    /** A fragment the pager restored itself is found by the tag it gives its pages. */
    public Fragment getCurrentItem(int position) {
        if (position < 0 || position >= fragments.length) {
            return null;
        }
        if (fragments[position] == null) {
            fragments[position] = activity.getSupportFragmentManager().findFragmentByTag("f" + getItemId(position));
        }
        return fragments[position];
    }

    public void updateFragment(int position) {
        Fragment fragment = getCurrentItem(position);
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).updateFragment();
        } else if (fragment instanceof SpeedDialFragment) {
            ((SpeedDialFragment) fragment).updateFragment();
        }
    }

    /** With the soft keyboard down the tab's list is scrolled a little, so its hidden bars come back. */
    public void keyBoardWasDown(int position) {
        Fragment fragment = getCurrentItem(position);
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).refreshView();
        }
    }
}
