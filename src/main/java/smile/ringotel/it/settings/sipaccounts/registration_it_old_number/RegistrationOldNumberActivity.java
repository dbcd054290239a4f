package smile.ringotel.it.settings.sipaccounts.registration_it_old_number;

import android.os.Bundle;

import smile.ringotel.it.BaseActivity;
import smile.ringotel.it.settings.sipaccounts.fragments.add_provider.NumberRequestFragment;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.ProviderHeader;

/**
 * Connects a number the user already has at a provider: the provider's page (the number and its
 * password saved as a SIP account at the provider's domain), closed once the account is saved.
 */
public class RegistrationOldNumberActivity extends BaseActivity implements NumberRequestFragment.OnNumberRequestClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProviderHeader providerHeader = (ProviderHeader) getIntent().getSerializableExtra("providerHeader");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, NumberRequestFragment.newInstance(providerHeader)).commit();
        }
    }

    @Override
    public void onCloseClickListener() {
        finish();
    }
}
