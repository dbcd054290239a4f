package smile.ringotel.it.settings.sipaccounts.fragments.add_provider;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import smile.ringotel.it.settings.sipaccounts.fragments.classes.ProviderHeader;

/**
 * A provider's page for a new number: the provider and its domain, closed back to the list.
 */
public class NumberRequestFragment extends Fragment {

    private OnNumberRequestClickListener mListener;
    private ProviderHeader header;

    public static NumberRequestFragment newInstance(ProviderHeader header) {
        NumberRequestFragment fragment = new NumberRequestFragment();
        Bundle args = new Bundle();
        args.putSerializable("header", header);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        header = (ProviderHeader) getArguments().getSerializable("header");
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(getContext());
        text.setText(header.name + "\n" + header.domain);
        layout.addView(text);
        Button close = new Button(getContext());
        close.setText(android.R.string.ok);
        close.setOnClickListener(v -> {
            if (mListener != null)
                mListener.onCloseClickListener();
        });
        layout.addView(close);
        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnNumberRequestClickListener)
            mListener = (OnNumberRequestClickListener) context;
        else
            throw new RuntimeException(context + " must implement OnNumberRequestClickListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnNumberRequestClickListener {
        void onCloseClickListener();
    }
}
