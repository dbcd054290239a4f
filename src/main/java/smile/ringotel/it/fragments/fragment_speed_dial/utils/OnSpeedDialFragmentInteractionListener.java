package smile.ringotel.it.fragments.fragment_speed_dial.utils;

import smile.cti.client.ContactInfo;

/** The host of the speed-dial tab: a tile tapped (dial it) or long-pressed (dial as, delete). */
public interface OnSpeedDialFragmentInteractionListener {
	void onMakeSpeedDialCall(ContactInfo contactInfo);

	void onLongPressSpeedDial(ContactInfo contactInfo);
}
