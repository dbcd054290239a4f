package smile.android.api.listeners;

import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import smile.android.api.client.Foreground;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.SessionInfo;

public class SessionInfoFileTransferListener implements FileTransferListener {

  private final List<FileObject> preparedToSend = new ArrayList<>();
  private boolean isTransferStarted = false;
  private boolean isSending = false;

  public boolean hasFile(File file) {
    return preparedToSend
        .stream()
        .map(FileObject::getFile)
        .anyMatch(f -> file.getAbsolutePath().equals(f.getAbsolutePath()));
  }

  public void addFileToSend(SessionInfo sessionInfo, File file, int messageType) {
    preparedToSend.add(new FileObject(sessionInfo, file, messageType));
    Log.e(getClass().getSimpleName(), "addFileToSend=" + preparedToSend.size());
    if (!isTransferStarted && !isSending) {
      FileObject fileObject = getFile();
      Log.e(getClass().getSimpleName(), "addFileToSend getFile()=" + fileObject);
      if (fileObject != null) {
        isSending = true;
        SendRequest.sendFile(fileObject.getFile(), fileObject.getSessionInfo(), fileObject.getMessageType());
      }
    }
  }

  private synchronized FileObject getFile() {
    FileObject fileObject = null;
    if (!preparedToSend.isEmpty()) {
      fileObject = preparedToSend.remove(0);
    }
    return fileObject;
  }

  @Override
  public void transferStarted(FileInfo fileInfo) {
    ClientSingleton.toLog(getClass().getSimpleName(), "transferStarted file=" + fileInfo.getFilePath());
    Foreground.addToFilesLoadingList(fileInfo);
  }

  @Override
  public void transferProgress(FileInfo fileInfo) {
    if (!isTransferStarted) {
      isTransferStarted = true;
      String messageId =
          fileInfo.getId() == null ? "outgoing" : fileInfo.getId();
      if (!Foreground.addToFilesLoadingList(fileInfo)) {
        return;
      }
      final Intent transferentmessageIntent =
          new Intent(IntentConstants.FILE_TRANSFER_STARTED).putExtra("messageId", messageId);
      ClientSingleton.getApplicationContext().sendBroadcast(transferentmessageIntent);
    }
    Foreground.addToFilesLoadingList(fileInfo);
  }

  @Override
  public void transferEnded(FileInfo fileInfo) {
    ClientSingleton.toLog(getClass().getSimpleName(), "transferEnded file=" + fileInfo.getFilePath());
    String messageId =
        fileInfo.getId() == null ? "outgoing" : fileInfo.getId();
    final Intent transferentmessageIntent =
        new Intent(IntentConstants.FILE_TRANSFER_ENDED).putExtra("messageId", messageId);
    ClientSingleton.getApplicationContext().sendBroadcast(transferentmessageIntent);

    Foreground.removeFromFilesLoadingList(fileInfo);
    Log.e(getClass().getSimpleName(), "transferEnded=" + preparedToSend.size());
    if (!preparedToSend.isEmpty()) {
      FileObject fileObject = getFile();
      Log.e(getClass().getSimpleName(), "transferEnded getFile()=" + fileObject);
      if (fileObject != null) {
        SendRequest.sendFile(fileObject.getFile(), fileObject.getSessionInfo(), fileObject.messageType);
      }
    } else {
      isTransferStarted = false;
      isSending = false;
    }
  }

  class FileObject {

    private final File file;
    private final SessionInfo sessionInfo;
    private final int messageType;

    public FileObject(SessionInfo sessionInfo, File file, int messageType) {
      this.file = file;
      this.sessionInfo = sessionInfo;
      this.messageType = messageType;
    }

    public File getFile() {
      return file;
    }

    public SessionInfo getSessionInfo() {
      return sessionInfo;
    }

    public int getMessageType() {
      return messageType;
    }

    @Override
    public String toString(){
      return "FileObject{ sessionInfo="+ sessionInfo + ", "
          + "messageType=" + messageType +", "
          + "file=" + file +"}";
    }
  }
}
