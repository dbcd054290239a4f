/*
 * Keeps a call's camera preview view, capture stream and video player in static fields, so every
 * caller shares one set of each. createCameraView gets the capture stream from AVCaptureSystem and
 * sets up the preview view to draw above other media surfaces. startCamera hands the start to the
 * client connector. Closing and releasing act only on the stream and view held at that moment.
 */
package smile.android.api.video;

import android.content.Context;
import android.view.View;

import smile.android.api.mainclasses.ClientSingleton;

public class VideoChannel {
    private static CameraSurfaceTextureView cameraView;
    private static AVCaptureStream captureStream;
    private static VideoPlayer videoPlayer;

    public static CameraSurfaceTextureView createCameraView(Context context) {
        captureStream = AVCaptureSystem.getCaptureStream();
        cameraView = new CameraSurfaceTextureView(context, captureStream);
        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        cameraView.setZOrderMediaOverlay(true);
        return cameraView;
    }

    public static void startCamera(){
        ClientSingleton.getClassSingleton().getClientConnector().startVideo();
    }

    public static boolean isCameraStarted(){
        // This checks only whether a stream reference is held; closing or releasing clears it.
        return captureStream != null;
    }

    public static void  stopCamera(){
        closeCamera();
    }

    public static void closeCamera(){
        if(captureStream != null) captureStream.closeCamera();
        captureStream = null;
    }

    public static void releaseCameraView(){
        if(captureStream != null) captureStream.closeCamera();
        captureStream = null;
        // The view is released after its stream is closed, and the field is cleared so a later
        // release does nothing.
        if(cameraView != null){
            cameraView.release();
            cameraView = null;
        }
    }

    public void rotateVideo(int orientation){
        if(videoPlayer != null) videoPlayer.rotateDisplay(orientation);
    }

    public void closeVideoPlayer() {
        if(videoPlayer != null){
            videoPlayer.stopImagePainter();
            videoPlayer = null;
        }
    }
}
