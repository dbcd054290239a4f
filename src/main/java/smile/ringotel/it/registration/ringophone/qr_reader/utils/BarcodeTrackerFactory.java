package smile.ringotel.it.registration.ringophone.qr_reader.utils;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Makes a tracker for each barcode the detector finds, all reporting to one listener.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private final BarcodeGraphicTracker.BarcodeDetectorListener listener;

    public BarcodeTrackerFactory(BarcodeGraphicTracker.BarcodeDetectorListener listener) {
        this.listener = listener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new BarcodeGraphicTracker(listener);
    }
}
