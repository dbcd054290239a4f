package smile.ringotel.it.sessions.groupsessions.groupsessions;

import smile.ringotel.it.sessions.groupsessions.groupsessions.editgroup.GroupSessionInfoActivity;
import smile.ringotel.it.sessions.groupsessions.groupsessions.newgroup.NewSessionActivity;

/**
 * The member list of the older group info and new group screens: the same list as the newer
 * screens' adapter (fragment_sessions/ringophone/groupsessions), over these screens' members.
 */
public class GroupSessionInfoAdapter extends smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.GroupSessionInfoAdapter {

    public GroupSessionInfoAdapter(GroupSessionInfoActivity host) {
        super(host, host::getItems, host::getAdmins, host::onAddMember, host::isPublicChannel, host::getPublicMembers, null);
    }

    public GroupSessionInfoAdapter(NewSessionActivity host) {
        super(host, host::getItems, host::getAdmins, host::onListFragmentInteraction, () -> false, null, null);
    }
}
