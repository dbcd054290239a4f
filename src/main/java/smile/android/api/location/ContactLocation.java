/*
 * Keeps the device's latest location for the client app using Google Play services' fused location
 * provider, and reports it through broadcasts and SendRequest. The constructor or
 * startLocationService builds and connects a GoogleApiClient. onConnected then reads the last
 * location, requests periodic updates and broadcasts SET_LOCATION, while onLocationChanged keeps
 * mLastLocation current. When location is switched off or unavailable, the code passes the
 * MAX_LOCATION sentinel to SendRequest instead of coordinates and may show a dialog that leads to
 * the system location settings. The last location and the activity used for broadcasts and dialogs
 * are static, so all instances and the static getters share them.
 */
package smile.android.api.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import smile.android.api.R;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.client.SendRequest;
import smile.android.api.m1.M1Utils;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;

/**
 * Registers itself as the connection, failure and location listener on every client it builds, so
 * one instance receives callbacks for whichever client is current.
 */
public class ContactLocation implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private final String TAG = "ContactLocation";
    // Update frequency in milliseconds
    private final long UPDATE_INTERVAL = 15 * 60 * 1000;
    // A fast frequency ceiling in milliseconds
    private final long FASTEST_INTERVAL = 20 * 1000;
    private static final int LOCATION_RADIUS = 5000;

    /**
     * Replaced by a fresh client on every start and set to null on stop; onConnected does nothing
     * while it is null.
     */
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Shared by all instances and the static getters, and null until a first location is known. It
     * is overwritten by the fused provider's last location, by the LocationManager fallback and by
     * every update.
     */
    public static Location mLastLocation;
    /**
     * Gate for sending the location; set by the constructor, by setModeOfSendLocation and by
     * onConnected.
     */
    public static boolean isSendLocation = false;
    public static boolean isPerditionGraded;
    /**
     * Sentinel passed to SendRequest.setLocation for both coordinates when no location should be
     * sent; 1000.0 lies outside any valid latitude (±90) or longitude (±180).
     */
    public static final double MAX_LOCATION = 1000.0; // above of latitude/longitude
    /**
     * Static, so each constructor or getLocation call replaces the activity that every instance
     * uses for clients, broadcasts and dialogs.
     */
    private static Activity context;
    /**
     * True only when the constructor itself connected, in which case onConnected skips the
     * FIND_CONTACT_BY broadcast. It is never reset afterwards.
     */
    private boolean onCreate = false;
    /**
     * Set on each connect so that the first location update afterwards broadcasts SET_LOCATION
     * once.
     */
    private boolean firstCall = false;

    public ContactLocation(Activity ctx) {
        context = ctx;
        ClientSingleton.toLog(TAG, "mGoogleApiClient onStart isLocationEnabled(context)=" + isLocationEnabled(context));
        ClientSingleton.toLog(TAG, "Foreground checkPermission() = " + checkPermission());
        // Set before the check below, so the check depends only on the location setting and
        // checkPermission.
        isSendLocation = true;
        if (isLocationEnabled(context) && isSendLocation && checkPermission()) {
            // create in case of turn on location service
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(AppIndex.API)
                    .build();
            ClientSingleton.toLog(TAG, "mGoogleApiClient onStart");
            mGoogleApiClient.connect();
            onCreate = true;
        } else {
            // Without a client, SendRequest gets the sentinel instead of stale coordinates, and
            // the user is offered the location settings.
            SendRequest.setLocation(MAX_LOCATION, MAX_LOCATION);
            ClientSingleton.toLog(TAG, "Foreground SendRequest.setLocation(MAX_LOCATION,MAX_LOCATION)=" + MAX_LOCATION + "," + MAX_LOCATION);
            checkLocationServiceWithDialog(context, context.getString(R.string.location_service_enable2));
        }
    }

    /**
     * Turns sending of the location on or off
     *
     * @param isModeFind true to send the location
     */
    public void setModeOfSendLocation(Context context, boolean isModeFind) {
        // mode enable is "on"
        if (isModeFind && !isLocationEnabled(context)) {
            // Turning sending on while the device location is off only shows the dialog; the flag,
            // the stored preference and the client stay unchanged.
            checkLocationServiceWithDialog(context,context.getString(R.string.location_service_enable2));
            return;
        }
        isSendLocation = isModeFind;
        ClientSingleton.toLog(TAG, "mGoogleApiClient setModeOfSendLocation mGoogleApiClient=" + mGoogleApiClient);
        ClientSingleton.toLog(TAG, "mGoogleApiClient setModeOfSendLocation isSendLocation=" + isSendLocation + " mLastLocation=" + mLastLocation);
        // Persisted as keyGeoEnable, which checkPermission reads to decide whether a missing grant
        // blocks location use.
        ClientSettings.setLocalParameter("keyGeoEnable", isModeFind);
        M1Utils.switchNearByForegroundMode(isSendLocation);
        if (!isSendLocation) {
            stopLocationService();
        } else {
            startLocationService();
            // The cached location, if any, is pushed at once, before the new client connects and
            // delivers a fresh one.
            if (mLastLocation != null)
                SendRequest.setLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        }
    }

    public void stopLocationService() {
        ClientSingleton.toLog(TAG, "mGoogleApiClient stopLocationService mGoogleApiClient=" + mGoogleApiClient);
        // mode enable is "off"
        if (mGoogleApiClient != null) {
            // Disconnecting the client invalidates it.
            mGoogleApiClient.disconnect();
            try {
                // Runs after disconnect, so it may fail on the invalidated client; any exception
                // is ignored and the reference is dropped anyway.
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            } catch (Exception e) {
                // Do Nothing
            }
            mGoogleApiClient = null;
        }
        // Runs even when no client existed, so stopping always sends the sentinel.
        SendRequest.setLocation(MAX_LOCATION, MAX_LOCATION);
    }

    public void startLocationService() {
        ClientSingleton.toLog(TAG, "mGoogleApiClient startLocationService isLocationEnabled(context)=" + isLocationEnabled(context));

        // With location disabled, start falls through to stopLocationService, which sends the
        // sentinel.
        if (isLocationEnabled(context)) {
            // Any existing client is torn down first, so only one client delivers updates to this
            // listener.
            if (mGoogleApiClient != null) {
                // Disconnecting the client invalidates it.
                mGoogleApiClient.disconnect();
                try {
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                } catch (Exception e) {
                    // Do Nothing
                }
                mGoogleApiClient = null;
            }
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(AppIndex.API).build();
            ClientSingleton.toLog(TAG, "mGoogleApiClient startLocationService");
            mGoogleApiClient.connect();
        }
        else
            stopLocationService();
    }


    @Override
    public void onConnected(Bundle bundle) {
        ClientSingleton.toLog(TAG, "mGoogleApiClient getLastLocation onConnected");
        if (mGoogleApiClient != null) {
            try {
                // The fused provider may return null here, which is why the LocationManager
                // fallback below exists.
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                startLocationUpdates();
                firstCall = true;
                // Only a connection not started by the constructor re-enables sending and
                // broadcasts FIND_CONTACT_BY.
                if (!onCreate) {
                    isSendLocation = true;
                    Intent intent = new Intent(Constants.FIND_CONTACT_BY);
                    context.sendBroadcast(intent);
                }
                if (mLastLocation == null) {
                    mLastLocation = getLastKnownLocation();
                    ClientSingleton.toLog(TAG, "mGoogleApiClient getLastLocation mLastLocation was null : " + mLastLocation);
                }
                if (mLastLocation != null) {
                    Intent intent = new Intent(Constants.SET_LOCATION);
                    context.sendBroadcast(intent);
                }
            } catch (Exception e) {
                // Any exception during setup stores location as disabled and tears the client
                // down.
                ClientSettings.setLocalParameter("keyGeoEnable", false);
                stopLocationService();
            }
        }
    }

    /**
     * Starting the location updates
     */
    protected void startLocationUpdates() {
        // Without permission no updates are requested, but onConnected still continues with the
        // cached or fallback location.
        if (!checkPermission()) return;
        // Requests high accuracy with a regular interval of 15 minutes (900000 ms) and accepts
        // updates no more often than every 20 seconds (20000 ms), even when other requests produce
        // them sooner.
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        ClientSingleton.toLog(TAG, "getLastLocation startLocationUpdates() mLocationRequest=" + mLocationRequest.toString());
        ClientSingleton.toLog(TAG, "getLastLocation startLocationUpdates() mLastLocation=" + mLastLocation);
    }

    @Override
    public void onConnectionSuspended(int i) {
        ClientSingleton.toLog(TAG, "GoogleApiClient getLastLocation onConnectionSuspended i =" + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        ClientSingleton.toLog(TAG, "GoogleApiClient connection failed: " + connectionResult.toString());
        // Only errors without a resolution get the Play services error dialog; resolvable ones are
        // just logged.
        if (!connectionResult.hasResolution()) {
            GoogleApiAvailability.getInstance().getErrorDialog(context, connectionResult.getErrorCode(), 0).show();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        if (isSendLocation) {
            boolean registratioLostonExit = ClientSingleton.registratioLostonExit;
        }
        // After a connect, the first update broadcasts SET_LOCATION again with a fresh fix; later
        // updates only refresh mLastLocation silently.
        if (firstCall) {
            Intent intent = new Intent(Constants.SET_LOCATION);
            context.sendBroadcast(intent);
            firstCall = false;
        }
    }

    public static Location getLocation(Activity ctx) {
        // Besides returning the cached location, this replaces the shared activity that later
        // callbacks and dialogs use.
        context = ctx;
        return mLastLocation;
    }

    public static String getLastLocation() {
        ClientSingleton.toLog("ContactLocation", "GoogleApiClient getLastLocation mLastLocation=" + mLastLocation);
        String location = null;
        if (mLastLocation == null) return location;
        // For example, latitude 48.1 and longitude 11.5 give LOCATION_PREFIX followed by
        // "48.1,11.5"; the result is null when nothing is cached.
        location = ClientSingleton.LOCATION_PREFIX + mLastLocation.getLatitude() + "," + mLastLocation.getLongitude();
        ClientSingleton.toLog("ContactLocation", "GoogleApiClient getLastLocation location=" + location);
        return location;
    }

    public static String getYourLastLocation() {
        ClientSingleton.toLog("ContactLocation", "GoogleApiClient getYourLastLocation mLastLocation=" + mLastLocation);
        String location = null;
        if (mLastLocation == null) return location;
        // Same format as getLastLocation but without LOCATION_PREFIX, e.g. "48.1,11.5".
        location = mLastLocation.getLatitude() + "," + mLastLocation.getLongitude();
        ClientSingleton.toLog("ContactLocation", "GoogleApiClient getYourLastLocation location=" + location);
        return location;
    }

    /**
     * Returns the current state of the location service on the device
     *
     * @param context   Context
     */
    @SuppressWarnings("deprecation")
    public static boolean isLocationEnabled(Context context) {
        // From API 19 the LOCATION_MODE setting decides. If it cannot be read, locationMode stays
        // 0, which equals LOCATION_MODE_OFF, so the result is false.
        if (Build.VERSION.SDK_INT >= 19) {
            int locationMode = 0;
            try {
                locationMode = android.provider.Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);
            } catch (android.provider.Settings.SettingNotFoundException e) {
                ClientApplication.errorToLog(e);
            }
            return locationMode != android.provider.Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // Older releases list the allowed providers as a string; any non-empty value counts as
            // enabled.
            String locationProviders = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Shows a dialog offering the location settings when neither GPS nor network location is enabled
     *
     * @param ctx   Context
     */
    public static void checkLocationServiceWithDialog(Context ctx, String messageDlg) {
        boolean isGPSEnabled = false;
        boolean isNetworkEnabled = false;
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        try {
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            // Not needed for now
        }
        try {
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            // Not needed for now
        }
        // The dialog appears only when both the GPS and network providers are off; a failure while
        // querying a provider counts as off.
        if (!isGPSEnabled && !isNetworkEnabled) {
            LinearLayout linearLayout = new LinearLayout(ctx);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(layoutParams);
            final AppCompatCheckBox checkBox = new AppCompatCheckBox(ctx);
            linearLayout.addView(checkBox);

            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            checkBox.setText(ctx.getString(getId("string", "hu_checkbox")));

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The checkbox only stores skipLocationService; this method does not read that
                    // value, so it does not suppress the dialog here.
                    ClientSettings.setLocalParameter("skipLocationService", isChecked);
                }
            });

            // The style and strings are looked up by resource name through getId.
            AlertDialog dialog = new AlertDialog.Builder(ctx, getId("style", "AppCompatAlertDialogStyle"))
                    .setTitle(ctx.getString(getId("string", "app_name")))
                    .setMessage(messageDlg)
                    .setView(linearLayout)
                    .setPositiveButton(ctx.getString(getId("string", "location_service_yes")),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // The positive button opens the system location source
                                    // settings; the negative button just dismisses the dialog.
                                    Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    ctx.startActivity(callGPSSettingIntent);
                                }
                            })
                    .setNegativeButton(ctx.getString(getId("string", "location_service_no")), null)
                    .create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The negative button is restyled in onShow because the dialog's buttons are
                    // available only once it is shown: it gets equal side margins and a text
                    // colour chosen by the theme.
                    final int margin = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                    Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                    LinearLayout.LayoutParams leftLayoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    leftLayoutParams.setMargins(margin, 0, margin, 0);
                    button.setLayoutParams(leftLayoutParams);
                    button.setTextColor(ContextCompat.getColor(ctx, ClientSingleton.IS_DARK_THEME ? R.color.white : R.color.item_title));
                }
            });
            dialog.show();
        }
    }

    /**
     * Returns the last known location from the network or GPS provider
     *
     * @return the last known location or null
     */
    private Location getLastKnownLocation() {
        Location location = null;
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            boolean isGPSEnabled = false;
            boolean isNetworkEnabled = false;
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isGPSEnabled || isNetworkEnabled) {
                // The network provider is tried first, and GPS is consulted only when the network
                // result is null. Any exception yields null.
                if (isNetworkEnabled  && locationManager != null) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                // If GPS enabled, get latitude/longitude using GPS Services
                if (isGPSEnabled) {
                    if (location == null && locationManager != null) {
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return location;
    }

    private boolean checkPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int res = ContextCompat.checkSelfPermission(ClientSingleton.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            // Returns false only on API 23 and later when fine location is not granted and
            // keyGeoEnable is not stored as true. With keyGeoEnable true, or below API 23, it
            // returns true even without the grant.
            if (res != PackageManager.PERMISSION_GRANTED && !ClientSettings.getLocalBoolean("keyGeoEnable", false)) {
                ClientSettings.setLocalParameter("keyGeoEnable", false);
                return false;
            }
        }
        return true;
    }

    private static int getId(String resID, String field) {
        // Resolves a resource id by type and name at runtime instead of through R.
        return ClientApplication.getResourceIdByName(resID, field);
    }
}
