/*
 * Downloads chat media one file at a time. An ADD_FILE_TO_LOAD broadcast enqueues a FileInfo,
 * getFile hands the head to loadContent on a new thread, and each ADD_FILE_NEXT broadcast calls
 * fileTransferEnded to take the next one. When the file is missing, or gives no image, loadContent
 * registers this object as transfer listener and calls loadFile. transferStarted and transferEnded
 * then report the download as FILE_TRANSFER_STARTED and FILE_TRANSFER_ENDED broadcasts keyed by
 * messageId. Images are cached by message ID.
 */
package smile.android.api.util.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.listeners.ClientListener;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;

public class ContentLoaderQueue extends BroadcastReceiver implements FileTransferListener {
    /**
     * Pending downloads in arrival order, also used as the lock; never holds duplicates or videos.
     */
    private final ArrayList<FileInfo> fileToLoad = new ArrayList<>();
    private final String TAG = "FileLoader";

    public ContentLoaderQueue() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (Constants.ADD_FILE_TO_LOAD.equals(action)) {
            FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("FileInfo");
            addFileInfoToLoad(fileInfo);
        } else if (Constants.ADD_FILE_NEXT.equals(action)) {
            FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("FileInfo");

            fileTransferEnded();
        }
    }

    /**
     * Duplicates and videos are dropped. Only the first item into an empty queue starts loading,
     * and only while ClientListener.isInitiatedOk is true.
     */
    private void addFileInfoToLoad(FileInfo fileInfo) {
        if (fileToLoad.contains(fileInfo) ||
                fileInfo.isVideo()) return;

        boolean isFirstRequest = fileToLoad.isEmpty();

        synchronized (fileToLoad) {
            fileToLoad.add(fileInfo);

            if (isFirstRequest && ClientListener.isInitiatedOk) {
                getFile();
            }
        }

    }

    /**
     * Removes the head under the lock and starts its load; an empty queue does nothing.
     */
    private void getFile() {
        if (fileToLoad.isEmpty()) return;
        synchronized (fileToLoad) {
            FileInfo fileInfo;
            fileInfo = fileToLoad.remove(0);
            if (fileInfo != null) {
                loadContent(fileInfo);
            }
        }
    }

    public void fileTransferEnded() {
        if (!fileToLoad.isEmpty()) {
            getFile();
        }
    }

    /**
     * A cached bitmap for the message ID only triggers a REPAINT_CHAT_MESSAGE broadcast. A file on
     * disk that setMediaImage turns into an image needs nothing more. A missing file, or one for
     * which setMediaImage returns null, is downloaded.
     */
    private void loadContent(FileInfo fileInfo) {
        new Thread(() -> {
            String messageId = fileInfo.getId();
            try {
                if (ClientSingleton.getClassSingleton().getImageCache().getBitmap(messageId) == null) {
                    File f = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
                    if (f != null && f.exists()) {
                        if(ClientSingleton.getClassSingleton().getImageCache().setMediaImage(messageId, f) == null) {
                            // When autoloadmedia is false, the content name is forced to end in
                            // .jpg: "photo" has no .jpg and becomes "photo.jpg", while "a.jpg"
                            // keeps its name unless FileUtils.isImage("a") returns null, in which
                            // case it becomes "a.jpg.jpg".
                            if(!fileInfo.isVideo() && !ClientSingleton.getClassSingleton().getBooleanProperty("autoloadmedia")) {
                                 int a = fileInfo.getContent().lastIndexOf(".jpg");
                                if(a == -1){
                                    fileInfo.setContent(fileInfo.getContent() + ".jpg",fileInfo.getType());
                                } else if(FileUtils.isImage(fileInfo.getContent().substring(0,a)) == null){
                                    fileInfo.setContent(fileInfo.getContent() + ".jpg",fileInfo.getType());
                                }
                                ClientSingleton.toLog(getClass().getSimpleName(),"fileInfo ContentLoad  5 autoLoad getContent " + fileInfo.getContent());
                            }
                            // Registering before loadFile lets this object receive the transfer
                            // callbacks for this FileInfo.
                            fileInfo.addTransfrerListener(this);
                            ClientSingleton.getClassSingleton().getClientConnector().loadFile(fileInfo);
                        }
                    }
                    else{
                        fileInfo.addTransfrerListener(this);
                        ClientSingleton.getClassSingleton().getClientConnector().loadFile(fileInfo);
                    }
                }
                else{
                    Intent i = new Intent(Constants.REPAINT_CHAT_MESSAGE);
                    i.putExtra("messageId", messageId);
                    ClientSingleton.getApplicationContext().sendBroadcast(i);
                }
            } catch (Exception ex) {
                ClientApplication.errorToLog(ex);
            }

            // Sent once after every attempt, whether or not a download was started or failed;
            // loadFile returns only when its transfer has ended, so the next queued file is taken.
            Intent nextImageLoad = new Intent(Constants.ADD_FILE_NEXT);
            nextImageLoad.putExtra("FileInfo", fileInfo);
            ClientSingleton.getApplicationContext().sendBroadcast(nextImageLoad);

        }).start();
    }


    @Override
    public void transferStarted(FileInfo fileInfo) {
        Intent intent = new Intent(IntentConstants.FILE_TRANSFER_STARTED);
        intent.putExtra("messageId", fileInfo.getId());
        ClientSingleton.getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void transferProgress(FileInfo fileInfo) {

    }

    @Override
    public void transferEnded(FileInfo fileInfo) {
        // Unregistered first, so later callbacks for this FileInfo no longer reach this object.
        fileInfo.removeTransfrerListener(this);

        if(fileInfo.isLoaded()) {
            Intent intent = new Intent(IntentConstants.FILE_TRANSFER_ENDED);

            intent.putExtra("messageId",fileInfo.getId());

            // The image is cached before FILE_TRANSFER_ENDED goes out, so receivers can already
            // find it by message ID.
            try {
                File file = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
                ClientSingleton.getClassSingleton().getImageCache().setMediaImage(fileInfo.getId(), file);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ClientSingleton.getApplicationContext().sendBroadcast(intent);
        } else{
            ClientSingleton.toLog(getClass().getSimpleName(),"fileInfo="+fileInfo.getContent()+"fileInfo.isLoaded() ="+ fileInfo.isLoaded());
        }
    }

    /**
     * Makes the file readable and writable, then asks the media scanner to index its path; the
     * scan callback does nothing.
     */
    public static void providerNotification(File file){
        file.setReadable(true);
        file.setWritable(true);

        MediaScannerConnection.scanFile(ClientSingleton.getApplicationContext(),
                new String[]{file.getAbsolutePath()},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }

                });
    }
}
