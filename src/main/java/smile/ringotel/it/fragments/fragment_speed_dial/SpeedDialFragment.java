/*
 * Lists the contacts marked as speed dial in a plain ListView, using each contact's toString as
 * its label. The items list is also the ArrayAdapter's backing list. updateFragment reads a fresh
 * set of contacts, then replaces the contents of items and notifies the adapter in one step posted
 * through TimerExecutor's runOnUiThread. Taps and long presses turn the row position into a
 * contact from items and pass it to the listener taken from the host in onAttach.
 */
package smile.ringotel.it.fragments.fragment_speed_dial;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.fragments.fragment_speed_dial.utils.OnSpeedDialFragmentInteractionListener;

/**
 * The speed-dial tab: the user's speed-dial contacts by name; a tap dials one through the host, a
 * long press offers the host's menu. The host must implement OnSpeedDialFragmentInteractionListener.
 */
public class SpeedDialFragment extends Fragment {
	/**
	 * The same list object is given to the ArrayAdapter, so it must be refilled in place rather
	 * than replaced.
	 */
	private final List<ContactInfo> items = new ArrayList<>();
	private OnSpeedDialFragmentInteractionListener mListener;
	private ArrayAdapter<ContactInfo> adapter;

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// If the host does not implement the listener, this cast throws ClassCastException.
		mListener = (OnSpeedDialFragmentInteractionListener) context;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(inflater.getContext());
		adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, items);
		listView.setAdapter(adapter);
		// The ListView has no header rows, so the row position indexes items directly.
		listView.setOnItemClickListener((parent, view, position, id) -> mListener.onMakeSpeedDialCall(items.get(position)));
		listView.setOnItemLongClickListener((parent, view, position, id) -> {
			mListener.onLongPressSpeedDial(items.get(position));
			return true;
		});
		// This runs after the adapter is set, because updateFragment returns early while the
		// adapter is null.
		firstUpdateOfFragment();
		return listView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	public void firstUpdateOfFragment() {
		updateFragment();
	}

	/** Reads the speed-dial contacts again. */
	public void updateFragment() {
		// Calls made before the view exists read nothing.
		if (adapter == null) return;
		// Reading the contacts happens on the calling thread; only the change to the list and
		// adapter is posted.
		List<ContactInfo> speedDials = ClientSingleton.getClassSingleton().getContactInfosStream()
				.filter(ContactInfo::isSpeedDial).collect(Collectors.toList());
		TimerExecutor.getInstance().runOnUiThread(() -> {
			items.clear();
			items.addAll(speedDials);
			adapter.notifyDataSetChanged();
		});
	}

	/** A line's or a busy lamp's state changed: the tiles are drawn again. */
	public void stateChanged() {
		// Redraws the rows that are already listed without reading the contacts again.
		if (adapter != null) adapter.notifyDataSetChanged();
	}
}
