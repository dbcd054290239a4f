/*
 * Lets the user choose a point on a Google map and send its coordinates as a chat message.
 * onCreate reads the message type and session from the intent, starts the location service, seeds
 * the map position from the last known device location and attaches a map fragment whose ready
 * callback centers the camera. Each time the camera settles, the map center becomes
 * currentLocation and a background geocoder lookup runs; its text is posted back to the address
 * label only if the center has not moved since. A broadcast receiver, registered in onResume and
 * removed in onPause, supplies address text and late location fixes. The OK menu item sends the
 * chosen coordinates and closes the screen after a short delay.
 */
package smile.android.api.location.googlemap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import smile.android.api.R;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.location.ContactLocation;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.SessionInfo;

public class GoogleMapActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {

    /**
     * Created with the activity on the main thread, so delayed runnables posted here run on the
     * main thread; it is used only to postpone finishing after a send.
     */
    private final Handler mHandler = new Handler();

    /**
     * Latest device position from ContactLocation, set in onCreate, onMapReady or on a
     * SET_LOCATION broadcast; stays null until one of them finds a location.
     */
    private LatLng latLng;
    /**
     * First device position seen, assigned once and never overwritten; the geo button recenters
     * the map on it.
     */
    private LatLng startLocation;
    /**
     * Passed unchanged to SendRequest.sendMessage; 0 when the launching intent has no
     * "messageType" extra.
     */
    private int currentMessageType;
    /**
     * Map center at the last camera idle, read by the send action and by the geocoder thread; a
     * fresh object is made on every idle, so reference identity tells posted results whether their
     * lookup is stale.
     */
    private Location currentLocation;

    private TextView tvCurrentAddress;
    private TextView tvCurrentLocation;
    /**
     * Stays null when the lookup below throws, and is then passed as null to sendMessage.
     */
    private SessionInfo sessionInfo = null;

    /**
     * Null until onMapReady, so earlier calls to setMapLocation through the geo button or a
     * broadcast return without effect.
     */
    private GoogleMap currentGoogleMap;
    private SupportMapFragment mapFragment;
    private AddressBroadcastReceiver addressBroadcastReceiver;

    /**
     * Request code given to the Play services error dialog.
     */
    private final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Written by the geocoder thread and read later by a runnable on the main thread.
     */
    String errorMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.googlemap);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.getOverflowIcon().setColorFilter(ContextCompat.getColor(this, R.color.chat_menu_label), PorterDuff.Mode.SRC_ATOP);

        ((TextView) findViewById(R.id.tvUserName)).setText(R.string.send_location);
        currentMessageType = getIntent().getIntExtra("messageType", 0);
        String sessionId = getIntent().getStringExtra("sessionId");
        // Any failure is printed and swallowed, leaving sessionInfo null.
        try {
            sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSessionInfo(sessionId);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The location service started here is stopped in onDestroy and also just before finishing
        // after a send.
        ClientSingleton.getClassSingleton().createLocationService(this);
        ClientSingleton.getClassSingleton().startLocationService();
        Location location = ContactLocation.getLocation(this);

        // With no location yet, latLng and startLocation stay null and are filled later by
        // onMapReady or a SET_LOCATION broadcast.
        if (location != null) {
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
            startLocation = latLng;
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "mGoogleApiClient location=" + location +" currentMessageType=" + currentMessageType);

        mapFragment = SupportMapFragment.newInstance();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.map, mapFragment);
        // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws once
        // instance state has been saved.
        fragmentTransaction.commitAllowingStateLoss();

        // The map is delivered asynchronously to onMapReady; until then currentGoogleMap is null.
        mapFragment.getMapAsync(this);

        MyImageView ivMarker = (MyImageView) findViewById(R.id.ivMarker);
        ivMarker.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.pointer));

        FloatingActionButton fabGeo = (FloatingActionButton) findViewById(R.id.fabGeo);
        Bitmap fabBitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.fab_geo);
        fabGeo.setImageBitmap(fabBitmap);
        fabGeo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing when the map is not ready or no start location is known, since
                // setMapLocation returns early on null.
                setMapLocation(currentGoogleMap, startLocation);
            }
        });

        tvCurrentLocation = (TextView) findViewById(R.id.tvCurrentLocation);
        tvCurrentAddress = (TextView) findViewById(R.id.tvCurrentAddress);
        getWindow().getDecorView().setBackgroundColor(Color.WHITE);

        MyImageView ivHome = (MyImageView) findViewById(R.id.ivProfileHome);
        Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.nav_back_arrow);
        ivHome.setImageBitmap(bitmap);
        ivHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {

        super.onResume();
        // Registration here and removal in onPause keep the receiver active only while the screen
        // is in the foreground.
        initReceiver();
        checkPlayServices();
    }

    @Override
    public void onPause() {

        super.onPause();

        try {
            // unregisterReceiver throws when the receiver is not registered; that failure is
            // ignored.
            unregisterReceiver(addressBroadcastReceiver);

        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        ClientSingleton.getClassSingleton().stopLocationService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.ok_menu, menu);
        MenuItem mSendItem = menu.findItem(R.id.action_ok);
        // Chooses the night or day send icon from the global theme flag.
        Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.IS_DARK_THEME ? R.raw.chat_send_night : R.raw.chat_send, false);
        Drawable drawable = new BitmapDrawable(getResources(), bitmap);
        mSendItem.setIcon(drawable);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();

        } else if (id == R.id.action_ok) {

            // Falls back to the device location when the camera has never gone idle and no center
            // was recorded.
            if (currentLocation == null) {
                currentLocation = ContactLocation.getLocation(this);
            }

            // The text is LOCATION_PREFIX followed by "latitude,longitude" using Double's default
            // formatting, e.g. 48.8584 and 2.2945 give the prefix plus "48.8584,2.2945"; with no
            // location at all nothing is sent but the screen still closes.
            if (currentLocation != null) {
                ArrayList<String> chatParticipants = new ArrayList<>();
                SendRequest.sendMessage(this, ClientSingleton.LOCATION_PREFIX + currentLocation.getLatitude() + "," + currentLocation.getLongitude(), sessionInfo, currentMessageType, chatParticipants);
            }

            // After 100 ms the location service is stopped and the activity finishes, whether or
            // not a message was sent.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    ClientSingleton.getClassSingleton().stopLocationService();
                    finish();
                }

            }, 100);
        }

        return true;
    }

    @Override
    public void onMapReady(final GoogleMap map) {

        currentGoogleMap = map;

        // When onCreate already found a position the camera centers at once; otherwise the
        // location is read again here.
        if (latLng == null) {
            Location location = ContactLocation.getLocation(this);
            ClientSingleton.toLog(getClass().getSimpleName(), "mGoogleApiClient onMapReady location=" + location);

            if (location != null) {
                latLng = new LatLng(location.getLatitude(), location.getLongitude());
                setMapLocation(map, latLng);

                if (startLocation == null) {
                    startLocation = latLng;
                }

            } else {
                // kept until a location arrives via SET_LOCATION
                currentGoogleMap = map;
            }

        } else {
            setMapLocation(map, latLng);
        }
    }

    /**
     * Adds a draggable marker at the given point, jumps the camera there at zoom 17 and installs
     * the three camera listeners; each call adds another marker, while the listeners replace those
     * set by earlier calls.
     */
    private void setMapLocation(final GoogleMap googleMap, LatLng latLng) {

        if (latLng == null || googleMap == null) {
            return;
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "setMapLocation latLng=" + latLng);

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.my_location, false);
        googleMap.addMarker(new MarkerOptions().position(latLng).title("My Location")
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)).draggable(true).snippet("o"));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.0f));
        googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {

            @Override
            public void onCameraMoveStarted(int i) {
                // Clears the previous address as soon as the user starts moving the map, so it
                // never labels a different point.
                tvCurrentAddress.setText("");
            }
        });

        googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {

            @Override
            public void onCameraMove() {

                CameraPosition cameraPosition = googleMap.getCameraPosition();
                LatLng latLng = cameraPosition.target;
                // Shows the live center with six decimals in the default locale, e.g. 48.858370
                // and 2.294481 give " 48.858370,2.294481" after the label; the format's leading
                // space adds a second space.
                tvCurrentLocation.setText(getString(R.string.current_location_is) + " " +
                        String.format(" %.6f,%.6f", latLng.latitude, latLng.longitude));
            }
        });

        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

            @Override
            public void onCameraIdle() {

                CameraPosition cameraPosition = googleMap.getCameraPosition();
                LatLng latLng = cameraPosition.target;
                ClientSingleton.toLog(getClass().getSimpleName(), "setOnCameraIdleListener=" + currentLocation);

                // A new Location object per idle is what lets stale geocoder results be recognized
                // by reference.
                currentLocation = new Location("");
                currentLocation.setLatitude(latLng.latitude);
                currentLocation.setLongitude(latLng.longitude);
                getAddress();
            }
        });
    }

    @Override
    public void onMapLoaded() {
    }

    /**
     * Starts one new thread per camera idle with no cancellation; older threads may finish later,
     * but their posts are dropped by the identity check in onHandleWork.
     */
    private void getAddress() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                onHandleWork();
            }
        });

        thread.start();
    }

    /**
     * Runs off the main thread; the field is copied into a local so the whole lookup and its
     * staleness check use one position.
     */
    protected void onHandleWork() {

        // Reset for each lookup; the no-address runnable reads this shared field when it runs, not
        // when it is posted.
        errorMessage = "";
        Location currentLocation = this.currentLocation;
        if (currentLocation == null) {
            errorMessage = getString(ClientApplication.getResourceIdByName("string", "no_location_data_provided"));
            return;
        }

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<android.location.Address> addresses = null;

        try {
            // Blocking lookup asking for at most one address, which is why it runs on a background
            // thread.
            addresses = geocoder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 1);

        } catch (IOException ioException) {
            ioException.printStackTrace();
            errorMessage = getString(ClientApplication.getResourceIdByName("string", "service_not_available"));

            final List<String> addressFragments = new ArrayList<>();
            addressFragments.add(errorMessage);

            tvCurrentAddress.post(new Runnable() {
                @Override
                public void run() {
                    if (currentLocation != GoogleMapActivity.this.currentLocation) {
                        return;
                    }
                    tvCurrentAddress.setText(TextUtils.join(System.getProperty("line.separator"), addressFragments));
                }
            });

            ClientSingleton.toLog(getClass().getSimpleName(), errorMessage);

        } catch (IllegalArgumentException illegalArgumentException) {
            // Thrown for out-of-range coordinates; only logged here, and the empty branch below
            // then shows this message.
            errorMessage = getString(ClientApplication.getResourceIdByName("string", "invalid_lat_long_used"));
            ClientSingleton.toLog(this.toString(), errorMessage + ". " +
                    "Latitude = " + currentLocation.getLatitude() +
                    ", Longitude = " +
                    currentLocation.getLongitude());
        }

        ClientSingleton.toLog(getClass().getSimpleName(), "addresses=" + addresses);

        if (addresses == null || addresses.size() == 0) {

            // Keeps a message set by a caught exception; only a plain empty result gets "no
            // address found".
            if (errorMessage.isEmpty()) {
                errorMessage = getString(ClientApplication.getResourceIdByName("string", "no_address_found"));
            }

            tvCurrentAddress.post(new Runnable() {
                @Override
                public void run() {
                    if (currentLocation != GoogleMapActivity.this.currentLocation) {
                        return;
                    }
                    tvCurrentAddress.setText(errorMessage);
                }
            });

        } else {

            for (Address address : addresses) {

                final List<String> addressFragments = new ArrayList<>();
                // getMaxAddressLineIndex is -1 for an address with no lines, so the loop is
                // skipped and the list stays empty.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    addressFragments.add(address.getAddressLine(i));
                }

                if (addressFragments.isEmpty()) {
                    try {
                        if (address.getAddressLine(0) != null) addressFragments.add(address.getAddressLine(0));
                    }

                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                tvCurrentAddress.post(new Runnable() {
                    @Override
                    public void run() {
                        if (currentLocation != GoogleMapActivity.this.currentLocation) {
                            return;
                        }
                        // Address lines are shown one per line, joined with the system line
                        // separator.
                        tvCurrentAddress.setText(TextUtils.join(System.getProperty("line.separator"), addressFragments));
                    }
                });
            }
        }
    }

    /**
     * Returns true only when Play services report SUCCESS; on a user-resolvable error it also
     * shows the platform dialog for it.
     */
    private boolean checkPlayServices() {

        GoogleApiAvailability googleAPI  = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);

        ClientSingleton.toLog(getClass().getSimpleName(), "mGoogleApiClient googleAPI.isGooglePlayServicesAvailable result=" + result);

        if (result != ConnectionResult.SUCCESS) {
            ClientSingleton.toLog(getClass().getSimpleName(), "mGoogleApiClient googleAPI.isUserResolvableError(result)=" + googleAPI.isUserResolvableError(result));
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }

            return false;
        }

        return true;
    }

    private void initReceiver() {

        IntentFilter intentFilter = new IntentFilter(IntentConstants.REMOVED_MESSAGE);
        intentFilter.addAction(Constants.ADDRESS_LOCATOR);
        intentFilter.addAction(Constants.SET_LOCATION);

        addressBroadcastReceiver = new AddressBroadcastReceiver();

        // On Android 13 and later the receiver is registered as not exported, so broadcasts from
        // other apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(addressBroadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(addressBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and may update views
     * directly.
     */
    class AddressBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            ClientSingleton.toLog(getClass().getSimpleName(), "mGoogleApiClient action=" + action + " currentGoogleMap=" + currentGoogleMap);

            if (Constants.ADDRESS_LOCATOR.equals(action)) {

                String address = intent.getStringExtra("address");

                if (address != null) {
                    // Replaces the label with the broadcast text; a missing "address" extra leaves
                    // the label unchanged.
                    tvCurrentAddress.setText(address);
                }
            }
            else if (Constants.SET_LOCATION.equals(action)) {

                // The broadcast only signals a new fix; the position itself is read again from
                // ContactLocation.
                Location location = ContactLocation.getLocation(GoogleMapActivity.this);
                if (location != null) {
                    latLng = new LatLng(location.getLatitude(), location.getLongitude());

                    // Only the first known fix becomes the start location used by the geo button.
                    if (startLocation == null) {
                        startLocation = latLng;
                    }

                    // Before the map is ready the position is just stored in latLng, and
                    // onMapReady later centers on it.
                    if (currentGoogleMap != null) {
                        setMapLocation(currentGoogleMap, latLng);
                    }
                }
            }
        }
    }
}
