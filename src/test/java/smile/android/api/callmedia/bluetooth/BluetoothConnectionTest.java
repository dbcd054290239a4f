/*
 * Drives ClientSingleton's Bluetooth methods directly, with no activity, against a device state
 * built from shadows: a bonded device of a chosen class, plus audio output and
 * communication-device lists that either hold an SCO output carrying the device's address or lack
 * one. Each test reports the connection through setBluetoothDeviceState, then asks for SCO with
 * setBluetoothSco and reads the result from the AudioManager. The two static helpers are public so
 * other tests can build the same state.
 */
package smile.android.api.callmedia.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.MobileApplicationTest.await;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MobileApplicationTest;
import smile.server.Server;

/** A paired headset that connects takes the call audio over SCO. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private Server server;
    private ClientSingleton singleton;

    @Before
    public void signIn() throws Exception {
        // This sign-in returns only the server; nothing here needs a screen.
        server = MobileApplicationTest.startSignedIn("alice", "secret", null);
        singleton = ClientSingleton.getClassSingleton();
        // The adapter is enabled before any device is bonded or reported.
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void signOut() throws Exception {
        MobileApplicationTest.stop(server);
    }

    /** A bonded device of that Bluetooth class. */
    public static BluetoothDevice paired(BluetoothAdapter adapter, String address, int deviceClass) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // The class is made from its raw int through the BluetoothClass constructor, by
        // reflection.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, deviceClass)));
        return device;
    }

    /** The audio output of a device, as the platform lists it once the device is connected. */
    public static AudioDeviceInfo output(int type, String address) {
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // Only the type is set through the builder; the address is written into the port's field
        // so that an output can be matched to a device's address.
        ReflectionHelpers.setField(ReflectionHelpers.getField(info, "mPort"), "mAddress", address);
        return info;
    }

    @Test
    public void connectedHeadsetTakesTheCallAudioOverSco() {
        BluetoothDevice headset = paired(adapter, "00:11:22:33:44:55", BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(headset)));
        AudioDeviceInfo earpiece = output(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, "");
        AudioDeviceInfo sco = output(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "00:11:22:33:44:55");
        shadowOf(audio).setOutputDevices(Arrays.asList(earpiece, sco));
        // Both lists hold the SCO output with the headset's address, so it is listed as an output
        // and can be chosen as the communication device.
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(earpiece, sco));

        // A handsfree headset gives false here, unlike the wearable in the next test, which gives
        // true.
        assertFalse(singleton.setBluetoothDeviceState(headset, BluetoothProfile.STATE_CONNECTED));
        assertEquals(headset, singleton.getConnectedBluetoothDevice());
        assertTrue(singleton.getBluetoothConnection().isAudioVideoCarClass());
        singleton.setBluetoothSco();
        // SCO is now the communication device, and the mode is switched to in-communication.
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, audio.getCommunicationDevice().getType());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // Releasing clears the communication device and turns SCO off.
        singleton.getBluetoothConnection().releaseBluetoothSco();
        assertNull(audio.getCommunicationDevice());
        assertFalse(audio.isBluetoothScoOn());
    }

    @Test
    public void wearableIsReportedAndWithoutAnScoOutputTheRouteStays() {
        BluetoothDevice glasses = paired(adapter, "00:11:22:33:44:66", BluetoothClass.Device.WEARABLE_GLASSES);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(glasses)));
        AudioDeviceInfo earpiece = output(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, "");
        // The device lists offer no SCO output at all.
        shadowOf(audio).setOutputDevices(Arrays.asList(earpiece));
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(earpiece));

        // a wearable's connection is recorded but reported, so that it changes no routing
        assertTrue(singleton.setBluetoothDeviceState(glasses, BluetoothProfile.STATE_CONNECTED));
        assertNull(singleton.getConnectedBluetoothDevice());
        assertFalse(singleton.getBluetoothConnection().isBluetoothDeviceConnected());
        singleton.setBluetoothSco();
        // Without an SCO output, no communication device is set.
        assertNull(audio.getCommunicationDevice());
    }
}
