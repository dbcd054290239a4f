/*
 * Lists the ways to add a SIP account. A fixed manual-entry row is shown at once, and the server's
 * providers are appended when a background fetch returns. A tap hands the chosen ProviderHeader to
 * the host activity, which must implement OnProviderClickListener.
 */
package smile.ringotel.it.settings.sipaccounts.fragments.add_provider;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.ProviderHeader;

/**
 * The choice of a new SIP account: one of the server's providers, or manual entry (id "-1").
 */
public class CreateSipProviderFragment extends Fragment {

    private OnProviderClickListener mListener;
    private ArrayAdapter<ProviderHeader> adapter;

    public static CreateSipProviderFragment newInstance() {
        return new CreateSipProviderFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getContext());
        // ArrayAdapter labels rows with toString(), which for ProviderHeader is its name, or its
        // id when the server sent no name.
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (mListener != null)
                mListener.onProviderClickListener(adapter.getItem(position));
        });
        Map manual = new HashMap();
        manual.put("id", "-1");
        manual.put("name", getString(ClientSingleton.getClassSingleton().getStringResourceId("create_sip_accounts")));
        // Added before the fetch starts, so manual entry is the first row and stays available when
        // the server call fails.
        adapter.add(new ProviderHeader(manual));
        // The server call runs off the main thread. Only the adapter changes are posted back to
        // the UI thread, because an ArrayAdapter must change there.
        new Thread(() -> {
            try {
                List providers = ClientSingleton.getClassSingleton().getClientConnector().getProviders();
                TimerExecutor.getInstance().runOnUiThread(() -> {
                    for (Object provider : providers)
                        adapter.add(new ProviderHeader((Map) provider));
                });
            } catch (Exception e) {
                // On failure the list keeps only the manual row.
                ClientSingleton.errorToLog(e);
            }
        }).start();
        return listView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnProviderClickListener)
            mListener = (OnProviderClickListener) context;
        else
            throw new RuntimeException(context + " must implement OnProviderClickListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so taps after detaching are ignored instead of reaching a gone activity.
        mListener = null;
    }

    public interface OnProviderClickListener {
        void onProviderClickListener(ProviderHeader providerHeader);
    }
}
