/*
 * Builds a phone dial pad in code: a phone-type text field above four rows of three equal-width
 * buttons, labelled in order from KEYS. Each key replaces the field's current selection with its
 * label, so it either inserts at the cursor or overwrites highlighted text. setText replaces the
 * whole number and moves the cursor to its end.
 */
package smile.android.api.audio.call.fragment_calls;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The dial pad: the number field above twelve keys (1-9, *, 0, #); a key puts its sign in the
 * field at the cursor.
 */
public class MyKeyboard extends LinearLayout {

    private static final String KEYS = "123456789*0#";
    private final EditText editText;

    public MyKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_PHONE);
        // The system keyboard stays hidden on focus, so input comes from these keys while the
        // field still shows a cursor.
        editText.setShowSoftInputOnFocus(false);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(context);
            // Row r takes KEYS indices 3r to 3r+2; row 3, for example, gives *, 0 and #.
            for (int i = row * 3; i < row * 3 + 3; i++) {
                Button key = new Button(context);
                key.setText(String.valueOf(KEYS.charAt(i)));
                // The selection is -1 when the field has none; clamping to 0 makes the key insert
                // at the start instead of throwing.
                key.setOnClickListener(v -> editText.getText().replace(Math.max(editText.getSelectionStart(), 0),
                        Math.max(editText.getSelectionEnd(), 0), ((Button) v).getText()));
                // Zero width with weight 1 splits each row into three equal keys.
                line.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public void setText(String text) {
        editText.setText(text);
        // With the cursor at the end, the next key appends to the number.
        editText.setSelection(editText.length());
    }
}
