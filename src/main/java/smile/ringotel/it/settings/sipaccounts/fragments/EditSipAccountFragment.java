/*
 * Edits one SIP account held as a raw map, with one text field per key. An account can be given
 * before or after the view exists; showTrunk copies it into whatever fields are built. getTrunk
 * lays the typed values over a copy of the given map.
 */
package smile.ringotel.it.settings.sipaccounts.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of one SIP account (name, domain, login, password); an empty account is a new one.
 */
public class EditSipAccountFragment extends Fragment {

    /**
     * Sets the order of the fields and the map keys they edit. The fields array is indexed in
     * parallel with it.
     */
    private static final String[] KEYS = {"name", "domain", "login", "pass"};
    private Map trunk = new HashMap();
    /**
     * Entries stay null until onCreateView runs. showTrunk and getTrunk skip them while they are
     * null.
     */
    private final EditText[] fields = new EditText[KEYS.length];

    public static EditSipAccountFragment newInstance() {
        return new EditSipAccountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < KEYS.length; i++) {
            fields[i] = new EditText(getContext());
            fields[i].setHint(KEYS[i]);
            fields[i].setTag(KEYS[i]);
            // Only the password field is masked.
            if ("pass".equals(KEYS[i]))
                fields[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            layout.addView(fields[i]);
        }
        // Fills in any account given through setTrunk before the view existed.
        showTrunk();
        return layout;
    }

    public void setTrunk(Map trunk) {
        // Null is treated as a new, empty account, so every field shows "".
        this.trunk = trunk == null ? new HashMap() : trunk;
        showTrunk();
    }

    private void showTrunk() {
        for (int i = 0; i < KEYS.length; i++)
            if (fields[i] != null)
                fields[i].setText(trunk.get(KEYS[i]) == null ? "" : String.valueOf(trunk.get(KEYS[i])));
    }

    /** The account as edited: the one given with the fields' values. */
    public Map getTrunk() {
        // Keys outside KEYS, such as "provider", are kept. For example, {provider:"3", name:"A"}
        // with " B " typed as the name gives name "B" and keeps provider "3". Before the view
        // exists, this is an unchanged copy.
        Map edited = new HashMap(trunk);
        for (int i = 0; i < KEYS.length; i++)
            if (fields[i] != null)
                edited.put(KEYS[i], fields[i].getText().toString().trim());
        return edited;
    }
}
