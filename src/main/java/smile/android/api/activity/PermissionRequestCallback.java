/*
 * Actions an activity runs once the permission it asked PermissionRequestActivity for is granted.
 */
package smile.android.api.activity;

public interface PermissionRequestCallback {
    void getMobileCallLog();

    void makeAudioCall(Object contact);

    void makeCall(String number);

    void makeVideoCall(Object contact);

    void openCamera();

    void openFileChooser();

    void openGallery();

    void openMessageRecorder();

    void sendLocation();

    void sendSms(String number);
}
