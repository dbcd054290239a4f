package smile.ringotel.it.fragments.fragment_sessions.ringophone.createsession;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import smile.R;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.PRAddContactActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup.PRNewGroupSessionActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup.PRNewPublicSessionActivity;

/**
 * The contact list for a new chat, with the "create" row on top while the list shows its first
 * row and no search is typed; the row opens the new public channel screen (extra
 * isPublicChannel) or the new group screen.
 */
public class PRCreateSessionActivity extends PRAddContactActivity {

    private boolean isPublicChannel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPublicChannel = getIntent().getBooleanExtra("isPublicChannel", false);
        View create = findViewById(R.id.llCreateSession);
        create.setVisibility(View.VISIBLE);
        create.setOnClickListener(v -> {
            Intent intent = new Intent(this, isPublicChannel ? PRNewPublicSessionActivity.class : PRNewGroupSessionActivity.class);
            intent.putExtra("isPublicChannel", isPublicChannel);
            startActivity(intent);
            finish();
        });
    }

    public boolean isHasSearchString() {
        return ((EditText) findViewById(R.id.etSearch)).getText().length() > 0;
    }

    public void setCreateSessionVisibility(int visibility) {
        findViewById(R.id.llCreateSession).setVisibility(visibility);
    }
}
