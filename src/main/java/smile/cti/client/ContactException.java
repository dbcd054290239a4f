package smile.cti.client;

/**
 * Thrown when the server refuses to save a contact or the user's own profile.
 */
public class ContactException extends Exception {

	public ContactException(String message) {
		super(message);
	}
}
