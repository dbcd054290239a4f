package smile.ringotel.it.fragments.fragment_contacts.importcontacts;

/**
 * The screen behind a multi-select list (address-book import, delete calls): the list adapter
 * tells it whether the list is empty, hides its progress bar, reports the selection count and asks
 * which row the screen was opened for (checked first).
 */
public interface IFrameAction {
	void setListViewVisibility(boolean isEmpty);

	void setProgressBarVisibility(int visibility);

	String wasUpdated();

	void setSelectedObjectsCount(int count);

	void setSelectedContactsCount(int count);
}
