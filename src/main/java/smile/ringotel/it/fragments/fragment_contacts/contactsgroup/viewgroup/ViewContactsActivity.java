/*
 * Lists a contact group's members in a vertical layout built in code: a title text view above a
 * RecyclerView. The group comes from the singleton's object parcel. Its parties are wrapped once
 * as ContactInfoObject rows, which the anonymous adapter binds into ViewContactHolder rows with
 * this activity as their listener. A tap hands the tapped contact on through the same object
 * parcel and opens a profile screen, chosen by whether the contact is a member of the user's list.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactsgroup.viewgroup;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.BaseActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.OnListFragmentInteractionListener;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.newprofile.UserProfileViewerActivityNew;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.holders.ViewContactHolder;

/**
 * A contact group's members, the group row handed over through the singleton's object parcel
 * (a ContactInfoObject whose parties are the members): titled by the group's name, each member
 * with avatar, presence and favourite mark; a tap opens the member's profile. Without a group the
 * screen closes at once.
 */
public class ViewContactsActivity extends BaseActivity implements OnListFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object parsel = ClientSingleton.getClassSingleton().getObjectParsel();
        // instanceof is also false for null, so a missing or wrong parcel closes the screen before
        // any view is built.
        if (!(parsel instanceof ContactInfoObject)) {
            finish();
            return;
        }
        ContactInfoObject group = (ContactInfoObject) parsel;
        // The members are taken once here, so later changes to the group's parties do not reach
        // this list.
        List<ContactInfoObject> members = new ArrayList<>();
        for (ContactInfo contact : group.getParties()) {
            members.add(new ContactInfoObject(contact));
        }

        TextView tvTitle = new TextView(this);
        tvTitle.setText(group.toString());
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new RecyclerView.Adapter<ViewContactHolder>() {
            @NonNull
            @Override
            public ViewContactHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Passes this activity as the row's listener, so row taps arrive in
                // onContactItemInteraction.
                return new ViewContactHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_contacts_item, parent, false), ViewContactsActivity.this);
            }

            @Override
            public void onBindViewHolder(@NonNull ViewContactHolder holder, int position) {
                // Each bind replaces mItem, because a recycled holder still carries the item of
                // its previous row.
                holder.mItem = members.get(position);
                holder.bind("", false);
            }

            @Override
            public int getItemCount() {
                return members.size();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(tvTitle);
        layout.addView(recyclerView);
        setContentView(layout);
    }

    /** Members of the user's list open the team member's profile, others the contact's. */
    @Override
    public void onContactItemInteraction(ContactInfo contactInfo, boolean isChecked) {
        // UserProfileViewerActivityNew reads its contact from this parcel in onCreate, so the
        // parcel is set before the activity starts.
        ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
        // isChecked is not used; the choice rests only on isMemberOfList.
        Class<?> viewer = ClientSingleton.getClassSingleton().isMemberOfList(contactInfo) ? UserProfileViewerActivityNew.class : ContactProfileViewerActivity.class;
        startActivity(new Intent(this, viewer));
    }

    /**
     * Long presses on a member do nothing here.
     */
    @Override
    public void onListLongClickFragmentInteraction(ContactInfo contactInfo) {
    }
}
