/*
 * Callbacks through which the contact picker reports picks to its host.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact;

public interface OnAddContactListener {

    void onAddContact(int pos, boolean value);
    void onAddContact(Object contact);
    void onAddMember(boolean b);
}
