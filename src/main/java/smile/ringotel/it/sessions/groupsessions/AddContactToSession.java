package smile.ringotel.it.sessions.groupsessions;

import android.content.Intent;
import android.view.View;

import java.util.List;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyParsel;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.GetCheckedContactsFragment;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.PRAddContactActivity;

/**
 * The contact picker of the older group screens: PRAddContactActivity with the same extras ("mode",
 * "sessionId", "admins", "parties"), whose done button gives the picked contacts as user ids (the
 * older screens read "parties" as ids).
 */
public class AddContactToSession extends PRAddContactActivity {

    @Override
    public void onClick(View v) {
        GetCheckedContactsFragment fragment = (GetCheckedContactsFragment) getSupportFragmentManager().findFragmentByTag("addToChatFragment");
        List<ContactInfo> checked = fragment == null ? null : fragment.getAddToChatAdapter().getCheckedContacts();
        if (v.getId() != R.id.tvAction || checked == null || checked.isEmpty()) {
            super.onClick(v);
            return;
        }
        MyParsel<String> ids = new MyParsel<>();
        for (ContactInfo contact : checked) {
            ids.addObject(ClientSingleton.getClassSingleton().getUserID(contact));
        }
        setResult(RESULT_OK, new Intent().putExtra("parties", ids).putExtra("admins", getIntent().getBooleanExtra("mode", false)));
        finish();
    }
}
