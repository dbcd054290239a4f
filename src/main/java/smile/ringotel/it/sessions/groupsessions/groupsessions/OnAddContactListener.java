package smile.ringotel.it.sessions.groupsessions.groupsessions;

/**
 * The name under which the group info screens implement the contact picker's listener
 * (fragment_sessions/ringophone/addcontact/OnAddContactListener): the same three methods.
 */
public interface OnAddContactListener extends smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.OnAddContactListener {
}
