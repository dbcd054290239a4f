package smile.cti.client;

/**
 * Follows the upload or download of a file message, see FileInfo.addTransfrerListener.
 */
public interface FileTransferListener {

	void transferStarted(FileInfo fileInfo);

	void transferProgress(FileInfo fileInfo);

	void transferEnded(FileInfo fileInfo);
}
