/*
 * Feeds an expandable list from a list of domain names and a map from each name to its accounts.
 * Group rows show the domain; child rows show an account name and an on/off switch. A switch flip
 * writes the new state into the account map and reports it, with the row's holder, to the
 * listener. The holder lets the listener set the state shown later.
 */
package smile.ringotel.it.settings.sipaccounts.fragments.group_trunks;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.List;
import java.util.Map;

/**
 * The SIP accounts grouped by their domain: a group row per domain, a row per account with its
 * name and an on/off switch.
 */
public class CustomExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    /**
     * Gives group order. Every entry must be a key of trunks, or the child lookups throw.
     */
    private final List<String> groups;
    private final Map<String, List<Map>> trunks;
    private final GroupTrunkFragment.OnAccountEnabledFragmentInteractionListener listener;

    public CustomExpandableListAdapter(Context context, List<String> groups, Map<String, List<Map>> trunks,
                                       GroupTrunkFragment.OnAccountEnabledFragmentInteractionListener listener) {
        this.context = context;
        this.groups = groups;
        this.trunks = trunks;
        this.listener = listener;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Looks the accounts up by the group's domain name. For groups [a, b] and a = [x, y],
        // group 0 has 2 children.
        return trunks.get(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Map getChild(int groupPosition, int childPosition) {
        return trunks.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they change whenever the lists change.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled TextView is reused; anything else is replaced.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setPadding(64, 24, 16, 24);
        view.setText(groups.get(groupPosition));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled row carries its holder as its tag, set in the ViewHolder constructor.
        ViewHolder holder = convertView != null ? (ViewHolder) convertView.getTag() : new ViewHolder(context);
        holder.bind(getChild(groupPosition, childPosition));
        return holder.view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public class ViewHolder {
        public final LinearLayout view;
        public final TextView tvName;
        public final SwitchCompat swSwitch;
        /**
         * The account this row shows. While it is null, switch changes are not reported.
         */
        private Map trunk;

        ViewHolder(Context context) {
            view = new LinearLayout(context);
            view.setPadding(64, 16, 16, 16);
            tvName = new TextView(context);
            view.addView(tvName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            swSwitch = new SwitchCompat(context);
            // Keeps the switch from taking focus, so a tap on the rest of the row still reaches
            // the list's child click listener.
            swSwitch.setFocusable(false);
            view.addView(swSwitch);
            view.setTag(this);
            swSwitch.setOnCheckedChangeListener((button, checked) -> {
                int state = checked ? 1 : 0;
                // The listener fires only for a bound row whose new state differs from the map's
                // "state". Turning on an account stored as 0 reports it; re-showing a stored 1
                // does not.
                if (trunk != null && !Integer.valueOf(state).equals(trunk.get("state"))) {
                    // The map is updated before the listener runs, so the listener sees the
                    // requested state.
                    trunk.put("state", state);
                    listener.onAccountEnabledFragmentInteractionListener(trunk, this);
                }
            });
        }

        void bind(Map trunk) {
            // Unbinding first stops the setChecked inside setState from reporting a change to the
            // previously shown account.
            this.trunk = null;
            tvName.setText(String.valueOf(trunk.get("name")));
            // A missing or non-numeric state is shown as off.
            setState(trunk.get("state") instanceof Number ? ((Number) trunk.get("state")).intValue() : 0);
            this.trunk = trunk;
        }

        /** 1 is on; 0 off, and -2 (the server refused) shows off too. */
        public void setState(Integer state) {
            // Detaching the account while the switch is set makes this a display-only change that
            // the change listener ignores. The account is then restored.
            Map bound = trunk;
            trunk = null;
            swSwitch.setChecked(state != null && state == 1);
            trunk = bound;
        }
    }
}
