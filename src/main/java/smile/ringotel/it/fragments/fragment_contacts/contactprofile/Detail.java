package smile.ringotel.it.fragments.fragment_contacts.contactprofile;

/** One row of a contact's profile: its detail type (-5 a divider), label and value. */
public class Detail {
	public final int type;
	public final String typeName;
	public final String value;
	public boolean isAdmin;

	public Detail(int type, String typeName, String value) {
		this.type = type;
		this.typeName = typeName;
		this.value = value;
	}
}
