package smile.android.api.location;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import smile.android.api.R;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.MessageInfo;

/**
 * Used to resolve Contact Address from GPS coordinates
 */
public class ContactAddress {

    /**
     * Resolves the address and broadcasts it without message info
     *
     * @param context   Android Context
     * @param latLng    LocationObject
     */
    public static void getContactAddress(final Context context, final LatLng latLng) {
        getContactAddress(context, latLng, null);
    }

    /**
     * Resolves the address on a background thread and broadcasts it
     *
     * @param context   Android Context
     * @param latLng    LocationObject
     * @param messageInfo   MessageInfo
     */
    public static void getContactAddress(final Context context, final LatLng latLng, final MessageInfo messageInfo) {

        // The geocoder lookup can block on network I/O, so it runs on its own thread. Results
        // arrive only by broadcast on Constants.ADDRESS_LOCATOR, and nothing is returned to the
        // caller.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String errorStr = "";

                // A null position ends the thread without any broadcast or log entry.
                if (latLng == null) {
                    return;
                }
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());

                List<Address> addresses = null;
                try {
                    // Get the current location from the input parameter list
                    addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude,
                            // get just a single address.
                            1);

                } catch (IOException ioException) {
                    // Catch network or other I/O problems
                    errorStr = context.getString(R.string.service_not_available);
                    ioException.printStackTrace();

                    ArrayList<String> addressList = new ArrayList<String>();
                    addressList.add(errorStr);
                    ClientSingleton.toLog(getClass().getSimpleName(), errorStr);


                } catch (IllegalArgumentException illegalArgumentException) {
                    // Catch invalid latitude or longitude values
                    errorStr = context.getString(R.string.invalid_lat_long_used);
                    ClientSingleton.toLog(toString(), errorStr + ". "
                            + "Latitude = " + latLng.latitude
                            + ", Longitude = "
                            + latLng.longitude);
                }

                ClientSingleton.toLog(getClass().getSimpleName(), "addresses=" + addresses);

                // Handle case where no address was found
                if (addresses == null || addresses.size()  == 0) {
                    if (errorStr.isEmpty()) errorStr = context.getString(R.string.no_address_found);
                    ClientSingleton.toLog(getClass().getSimpleName(), errorStr);
                } else {
                    // get only one address
                    for (Address address : addresses) {
                        // One intent is sent per address. Because at most one result is requested,
                        // at most one broadcast is sent.
                        ArrayList<String> addressFragments = new ArrayList<String>();
                        // Fetch the address lines using getAddressLine,
                        // join them, and broadcast them.
                        for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                        // getMaxAddressLineIndex may be = -1
                        if (addressFragments.isEmpty()) {
                            // The catch keeps a failing fallback read from stopping the broadcast,
                            // which then carries whatever fragments were collected.
                            try {
                                if (address.getAddressLine(0) != null) addressFragments.add(address.getAddressLine(0));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        Intent intent = new Intent(Constants.ADDRESS_LOCATOR);
                        if (messageInfo != null)
                            intent.putExtra("messageInfo", messageInfo);
                        // Lines are joined with the platform separator. For example, lines "A" and
                        // "B" become "A\nB" on Android.
                        intent.putExtra("address", TextUtils.join(System.getProperty("line.separator"),
                                addressFragments));
                        context.sendBroadcast(intent);
                    }
                }
            }
        });
        thread.start();
    }
}
