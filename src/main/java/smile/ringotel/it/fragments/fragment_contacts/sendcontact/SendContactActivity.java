package smile.ringotel.it.fragments.fragment_contacts.sendcontact;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.stream.Collectors;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

/**
 * Sends a contact (handed over as the singleton's object parcel) into a chat: the user's chats
 * are listed, and a tap sends the contact's card into that chat and closes the screen.
 */
public class SendContactActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ContactInfo contactInfo = (ContactInfo) ClientSingleton.getClassSingleton().getObjectParsel();
		List<SessionInfo> sessions = ClientSingleton.getClassSingleton().getSessiontInfosStream().collect(Collectors.toList());
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, sessions));
		listView.setOnItemClickListener((parent, view, position, id) -> {
			SessionInfo sessionInfo = sessions.get(position);
			ThreadPoolManager.getInstance().execute(() -> {
				try {
					ClientSingleton.getClassSingleton().getClientConnector().sendContact(contactInfo, sessionInfo, -1);
				} catch (Exception e) {
					ClientSingleton.errorToLog(e);
				}
			});
			finish();
		});
		setContentView(listView);
	}
}
