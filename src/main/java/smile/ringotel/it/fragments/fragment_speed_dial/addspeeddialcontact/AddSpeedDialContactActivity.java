/*
 * Lets the user pick a name and number for a speed dial and returns them to the caller. The layout
 * is built in code: name and number fields, an OK button, and a list with one row for each number
 * of each contact that is not a speed dial. The numbers and rows lists are parallel, so a tapped
 * position finds its name and number pair. Both the button and a row tap end in done, which sets
 * RESULT_OK and finishes.
 */
package smile.ringotel.it.fragments.fragment_speed_dial.addspeeddialcontact;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;

/**
 * Chooses a speed dial: a typed name and number, or a number of a contact (each number of each
 * contact is a row). Finishes with RESULT_OK and the extras "name" and "number"; the caller makes
 * the speed-dial contact.
 */
public class AddSpeedDialContactActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.speed_dial_ch_number);
		EditText etName = new EditText(this);
		EditText etNumber = new EditText(this);
		Button btnAdd = new Button(this);
		btnAdd.setText(android.R.string.ok);
		btnAdd.setOnClickListener(v -> {
			String number = etNumber.getText().toString().trim();
			// With an empty or blank number, the tap does nothing.
			if (number.isEmpty()) return;
			String name = etName.getText().toString().trim();
			// A blank name falls back to the number; for example, name "" and number "101" gives
			// name "101".
			done(name.isEmpty() ? number : name, number);
		});
		// Entry i of numbers holds the name and number shown in row i of rows.
		List<String[]> numbers = new ArrayList<>();
		List<String> rows = new ArrayList<>();
		// A contact with two numbers gives two rows, and a contact with no numbers gives none.
		ClientSingleton.getClassSingleton().getContactInfosStream().filter(c -> !c.isSpeedDial()).forEach(c -> {
			for (String number : c.getPhoneNumbers()) {
				numbers.add(new String[]{c.toString(), number});
				rows.add(c + "  " + number);
			}
		});
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
		// The name returned is the contact's toString, the same text shown at the start of the
		// row.
		listView.setOnItemClickListener((parent, view, position, id) -> done(numbers.get(position)[0], numbers.get(position)[1]));
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(etName);
		layout.addView(etNumber);
		layout.addView(btnAdd);
		layout.addView(listView);
		setContentView(layout);
	}

	private void done(String name, String number) {
		setResult(RESULT_OK, new Intent().putExtra("name", name).putExtra("number", number));
		finish();
	}
}
