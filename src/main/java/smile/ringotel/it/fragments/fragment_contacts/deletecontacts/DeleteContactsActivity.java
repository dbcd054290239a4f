/*
 * Lets the user pick several of their own contacts and delete them. onCreate filters the
 * singleton's contacts and shows them in a multiple-choice ListView, with the requested one
 * checked in advance and a Delete button above the list. The button gathers the checked rows,
 * deletes them one at a time on a pool thread and closes the screen.
 */
package smile.ringotel.it.fragments.fragment_contacts.deletecontacts;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ContactInfo;

/**
 * Deletes the user's own contacts (named, not users, phone-book entries, features or speed
 * dials, status neither 0 nor 3): they are listed with checks, the one whose id is the extra
 * "contactId" checked first; Delete removes the checked ones on the server and finishes with
 * RESULT_OK.
 */
public class DeleteContactsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ClientSingleton singleton = ClientSingleton.getClassSingleton();
		String contactId = getIntent().getStringExtra("contactId");
		// Contacts with status 0 or 3 and contacts without a name are left out. The list is fixed
		// when the screen opens.
		List<ContactInfo> contacts = singleton.getContactInfosStream()
				.filter(c -> !c.isUser() && !c.isPhone() && !c.isFeature() && !c.isSpeedDial()
						&& c.getName() != null && !c.getName().isEmpty() && c.getStatus() != 0 && c.getStatus() != 3)
				.collect(Collectors.toList());
		ListView listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, contacts));
		for (int i = 0; i < contacts.size(); i++) {
			ContactInfo contact = contacts.get(i);
			// The extra may match either the contact's own id or the user id the singleton gives
			// for it, so more than one row can end up checked.
			if (contactId != null && (contactId.equals(contact.getId()) || contactId.equals(singleton.getUserID(contact)))) listView.setItemChecked(i, true);
		}
		Button btnDelete = new Button(this);
		btnDelete.setText(R.string.message_delete);
		btnDelete.setOnClickListener(v -> {
			// The checked rows are read here on the UI thread, and only the plain list is handed
			// to the pool thread.
			List<ContactInfo> checked = new ArrayList<>();
			for (int i = 0; i < contacts.size(); i++) {
				if (listView.isItemChecked(i)) checked.add(contacts.get(i));
			}
			ThreadPoolManager.getInstance().execute(() -> {
				for (ContactInfo contact : checked) {
					try {
						singleton.getClientConnector().deleteContact(contact);
					} catch (Exception e) {
						ClientSingleton.errorToLog(e);
					}
				}
			});
			// The result is set and the screen closed without waiting for the deletions. RESULT_OK
			// is returned even when nothing was checked or a deletion fails later.
			setResult(RESULT_OK);
			finish();
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(btnDelete);
		layout.addView(listView);
		setContentView(layout);
	}
}
