package smile.ringotel.it.fragments.fragment_contacts.contactprofile;

/** What a profile screen does for the rows of its detail list: call, video call, SMS, e-mail. */
public interface CallInterface {
	void onContactCall(String number);

	void onContactVideoCall(String number);

	void onSendSms(String number);

	void onSendEmail(String email);

	void makeAudioCall(String number, boolean check, String title);
}
