/*
 * Holds one contact detail: a key, a display label, a value, a type code and an admin flag. The
 * label is looked up in the app's string resources by the key, at construction and again after
 * every setLabel(String). An explicit label therefore survives only when no resource matches the
 * key.
 */
package smile.android.api.util.contactdetails;

import androidx.annotation.NonNull;

import smile.android.api.mainclasses.ClientSingleton;

public class DetailValue {
    public final static int CONTACT_TYPE = 0;
    public final static int CONTACT_JOB = 1;
    public final static int CONTACT_ADDRESS = 3;
    private String key = "";
    private String label = "";
    private String value = "";
    /**
     * Stays CONTACT_TYPE until setDetailType is called; TypeConstantsRT sets it on every copy it
     * hands out.
     */
    private int detailType = CONTACT_TYPE;
    private boolean isAdmin;

    public DetailValue(String key) {
        this.key = key;
        setLabel();
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        setLabel();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getDetailType() {
        return detailType;
    }

    public void setDetailType(int detailType) {
        this.detailType = detailType;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    /**
     * Android resource names cannot contain '-', so the key "phone-sc" is looked up as "phone_sc".
     * getIdentifier returns 0 when nothing matches, and then the current label is left as it is.
     */
    public void setLabel() {
        String detailKey = key;
        if (detailKey.contains("-")) {
            detailKey = detailKey.replace("-", "_");
        }
        int stringResourceBinding = ClientSingleton.getClassSingleton().getResources().
                getIdentifier(detailKey, "string", ClientSingleton.getApplicationContext().getPackageName());
        if (stringResourceBinding != 0) {
            label = ClientSingleton.getClassSingleton().getResources().getString(stringResourceBinding);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "DetailValue " + key + " = " + label;
    }
}
