/*
 * Holds one contact detail as a key, a display label and a value, plus a detail-type code and an
 * admin flag. The constructor stores the key and then looks up a localized label among the app's
 * string resources. The label therefore stays empty unless a matching resource exists or
 * setLabel(String) is called later. The key must be non-null, because setLabel() calls contains on
 * it.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone;

import smile.android.api.mainclasses.ClientSingleton;

public class DetailValue {

    public final static int CONTACT_TYPE = 0;
    public final static int CONTACT_JOB = 1;
    public final static int CONTACT_ADDRESS = 3;

    private String key = "";
    private boolean isAdmin;

    private String label = "";

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    private String value = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public DetailValue(String key) {
        this.key = key;
        setLabel();
    }

    public String getKey() {
        return key;
    }

    public int getDetailType() {
        return detailType;
    }

    public void setDetailType(int detailType) {
        this.detailType = detailType;
    }

    /**
     * New details default to CONTACT_TYPE (0) until setDetailType is called.
     */
    private int detailType = CONTACT_TYPE;

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    /**
     * Resource names cannot contain hyphens, so they become underscores first; key
     * "Business-Phone" is looked up as string resource "Business_Phone". getIdentifier returns 0
     * when nothing matches, and the current label is then kept.
     */
    public void setLabel(){
        String str = key;
        if (str.contains("-")) {
            str = str.replace("-", "_");
        }
        int stringAlertId = ClientSingleton.getClassSingleton().getResources().getIdentifier(str,
                "string", ClientSingleton.getApplicationContext().getPackageName());
        if (stringAlertId != 0) {
            this.label = ClientSingleton.getClassSingleton().getResources().getString(stringAlertId);
        }
    }

}
