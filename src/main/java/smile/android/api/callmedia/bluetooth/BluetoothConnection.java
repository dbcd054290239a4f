/*
 * Keeps a map of paired Bluetooth devices, tracks their connection state, and routes call audio
 * over Bluetooth SCO. collectBoundedDevices fills the map from the adapter's bonded set. Below
 * Android O, initBluetoothProfiles then opens one profile proxy per distinct profile, and
 * BluetoothProfileListener writes each proxy's state into every entry; broadcast receivers feed
 * setBluetoothDeviceState. From O onward, receiver setup is skipped and the connected device is
 * found by matching AudioManager output addresses against the map. setBluetoothSco and
 * releaseBluetoothSco switch SCO on and off, using the communication-device API from S and
 * startBluetoothSco/stopBluetoothSco before it.
 */
package smile.android.api.callmedia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import smile.android.api.audio.call.phonecallnative.PhoneCallManager;
import smile.android.api.callmedia.bluetooth.receivers.BluetoothAudioStateBroadcastReceiver;
import smile.android.api.callmedia.bluetooth.receivers.BluetoothSCOAudioBroadcastReceiver;
import smile.android.api.callmedia.bluetooth.receivers.BluetoothStateBroadcastReceiver;
import smile.android.api.callmedia.utils.ConnectionDeviceUtil;
import smile.android.api.mainclasses.ClientSingleton;

public class BluetoothConnection {

	private final String TAG = "BluetoothConnection";

	/**
	 * Describes what a Bluetooth call button may do; setCurBluetoothButtonState decides when a new
	 * value is accepted.
	 */
	public enum BLUETOOTH_BUTTON_STATE {
		CAN_DISCONNECT,
		CAN_ANSWER,
		CAN_NOT_ANSWER,
		CAN_NOT_DISCONNECT,
	}

	/**
	 * Starts as CAN_DISCONNECT and never changes on Android O or later, because the setter returns
	 * early there.
	 */
	private BLUETOOTH_BUTTON_STATE curBluetoothButtonState;

	/**
	 * Keyed by BluetoothDevice.toString(), so one physical device maps to one entry. Some methods
	 * read it under the instance lock and others stream over it without the lock.
	 */
	private final Map<String, BoundedBluetoothDevice> boundedBluetoothDevices;
	private boolean isSendRequestSCO;
	/**
	 * A non-null value marks the connection-state and SCO receivers as registered. It is never
	 * reset, so they are registered at most once per instance.
	 */
	private IntentFilter stateIntentFilter;
	/**
	 * Marks the audio-state receiver as registered and is also the key passed to
	 * unregisterMyReceiver. Clearing it lets the receiver be registered again.
	 */
	private IntentFilter audioStateIntentFilter;
	private BluetoothAudioStateBroadcastReceiver bluetoothAudioStateBroadcastReceiver;


	public BluetoothConnection() {
		curBluetoothButtonState = BLUETOOTH_BUTTON_STATE.CAN_DISCONNECT;
		boundedBluetoothDevices = new HashMap<>();
		isSendRequestSCO = false;
	}

	public void setIsSendRequestSCO() {
		isSendRequestSCO = false;
	}

	/**
	 * Registers the headset connection-state receiver and the SCO audio-state receiver, only below
	 * Android O and only on the first call.
	 */
	public void connectBluetoothListeners() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return;
		if (stateIntentFilter != null) return;

		stateIntentFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		BluetoothStateBroadcastReceiver bluetoothHandler = new BluetoothStateBroadcastReceiver();
		ClientSingleton.getClassSingleton().registerAppReceiver(bluetoothHandler, stateIntentFilter);

		BluetoothSCOAudioBroadcastReceiver bluetoothScoAudioStateBroadcastReceiver = new BluetoothSCOAudioBroadcastReceiver();

		IntentFilter scoIntentFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);  // update the BT SCO status
		ClientSingleton.getClassSingleton().registerAppReceiver(bluetoothScoAudioStateBroadcastReceiver, scoIntentFilter);
	}

	public void registerBluetoothAudioStateReceiver() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return;
		ClientSingleton.toLog(TAG, "BluetoothConnection registerBluetoothAudioStateReceiver start");

		// The guard comes after the log line, so repeated calls during a call are still logged but
		// never register a second receiver.
		if (audioStateIntentFilter != null) return;

		audioStateIntentFilter = new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
		bluetoothAudioStateBroadcastReceiver = new BluetoothAudioStateBroadcastReceiver(this);
		ClientSingleton.getClassSingleton().registerAppReceiver(bluetoothAudioStateBroadcastReceiver, audioStateIntentFilter);
	}

	public void unregisterBluetoothAudioStateReceiver() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return;
		if (audioStateIntentFilter != null) {
			// Unregistration goes by this filter instance, so it must be the one used in
			// registerBluetoothAudioStateReceiver.
			ClientSingleton.getClassSingleton().unregisterMyReceiver(audioStateIntentFilter);
		}
		audioStateIntentFilter = null;
	}

	public void setCurBluetoothButtonState(BLUETOOTH_BUTTON_STATE curBluetoothButtonState) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return;
		// The update is refused only when the current state is CAN_NOT_DISCONNECT and a GSM call
		// exists. For example, a request for CAN_ANSWER is ignored in that case but accepted once
		// the GSM call ends.
		if (!getCurBluetoothButtonState().equals(BLUETOOTH_BUTTON_STATE.CAN_NOT_DISCONNECT) || !PhoneCallManager.getInstance().hasGSMCall()) {
			this.curBluetoothButtonState = curBluetoothButtonState;
		}
	}

	public BLUETOOTH_BUTTON_STATE getCurBluetoothButtonState() {
		return curBluetoothButtonState;
	}


	/**
	 * Returns the existing entry for this device or creates and stores a new one, so repeated
	 * events for one device share a single BoundedBluetoothDevice.
	 */
	private synchronized BoundedBluetoothDevice addBluetoothDevice(BluetoothDevice device) {
		BoundedBluetoothDevice boundedBluetoothDevice = boundedBluetoothDevices.get(device.toString());
		if (boundedBluetoothDevice == null) {
			boundedBluetoothDevice = new BoundedBluetoothDevice(device);
			boundedBluetoothDevices.put(device.toString(), boundedBluetoothDevice);
		}
		return boundedBluetoothDevice;
	}

	/**
	 * Returns whatever the entry's setCurrentConnectionState reports. On the new API, a connected
	 * event takes the device's current SCO and A2DP outputs, and a disconnected event drops them.
	 * Other states, such as connecting, leave the cached outputs untouched.
	 */
	public synchronized boolean setBluetoothDeviceState(BluetoothDevice device, int currentConnectionState) {
		BoundedBluetoothDevice boundedBluetoothDevice = addBluetoothDevice(device);

		ClientSingleton.toLog(TAG, "BluetoothConnection setBluetoothDeviceState boundedBluetoothDevice=" + boundedBluetoothDevice);

		if (ConnectionDeviceUtil.isNewApi()) {
			if (currentConnectionState == BluetoothProfile.STATE_CONNECTED) {
				Map<Integer, AudioDeviceInfo> audioDeviceInfoMap = getAudioDeviceInfos(boundedBluetoothDevice);

				ClientSingleton.toLog(TAG, "BluetoothConnection audioDeviceInfoMap =" + audioDeviceInfoMap);

				boundedBluetoothDevice.setAudioDeviceInfos(audioDeviceInfoMap);
			} else if (currentConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
				removeAudioDeviceInfos(boundedBluetoothDevice);
			}
		}

		return boundedBluetoothDevice.setCurrentConnectionState(currentConnectionState);
	}

	public boolean isBluetoothDeviceConnected() {
		AudioManager mAudioManager = (AudioManager) ClientSingleton.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		// True for any SCO or A2DP output, whether or not that device is in the map.
		return Arrays.stream(mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)).anyMatch(audioDeviceInfo -> (audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) || (audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP));
	}

	public AudioDeviceInfo getAudioDeviceInfo(String address) {
		AudioManager mAudioManager = (AudioManager) ClientSingleton.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		// Only SCO outputs are considered, and the first address match wins. It returns null when
		// none matches; address must not be null because equals is called on it.
		return Arrays.stream(mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)).filter(audioDeviceInfo -> ((audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) && address.equals(audioDeviceInfo.getAddress())).findFirst().orElse(null);
	}

	public void setDismissWearableWatch() {
		// Marks every watch entry as wearable, which makes getConnectedBoundedDevices skip it.
		// setEnableWearableWatch reverses this.
		boundedBluetoothDevices.values().stream().filter(BoundedBluetoothDevice::isWearableWatch).forEach(boundedBluetoothDevice -> {
			try {
				boundedBluetoothDevice.setWearable(true);
			} catch (ConcurrentModificationException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	public void setEnableWearableWatch() {
		boundedBluetoothDevices.values().stream().filter(BoundedBluetoothDevice::isWearableWatch).forEach(boundedBluetoothDevice -> {
			boundedBluetoothDevice.setWearable(false);
		});
	}


	/**
	 * From O, it takes the first SCO output and returns the mapped device with the same address,
	 * or null if there is no SCO output or no entry. Below O, it returns the first entry from
	 * getConnectedBoundedDevices, whose order follows HashMap iteration.
	 */
	public BluetoothDevice getConnectedBluetoothDevice() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AudioManager mAudioManager = (AudioManager) ClientSingleton.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			AudioDeviceInfo[] mAudioDeviceInfo = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
			// Holding the match in an AtomicReference lets the lambda below read it, since a local
			// variable reassigned in the loop could not be captured.
			AtomicReference<AudioDeviceInfo> audioDeviceInfo = new AtomicReference<>();
			for (AudioDeviceInfo device : mAudioDeviceInfo) {
				if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
					audioDeviceInfo.set(device);
					break;
				}
			}

			if (audioDeviceInfo.get() != null) {
				Optional<BoundedBluetoothDevice> device = boundedBluetoothDevices.values().stream().filter(boundedBluetoothDevice -> boundedBluetoothDevice.getAddress().equals(audioDeviceInfo.get().getAddress())).findFirst();

				ClientSingleton.toLog(TAG, "getConnectedBluetoothDevice  device=" + device);

				if (device.isPresent()) {
					return device.get().getBluetoothDevice();
				}
			}
		} else {
			List<BoundedBluetoothDevice> boundedBluetoothDevice = getConnectedBoundedDevices();

			if (boundedBluetoothDevice.isEmpty()) return null;

			return boundedBluetoothDevice.get(0).getBluetoothDevice();
		}
		return null;
	}

	public BluetoothDevice getConnectedBluetoothDevice(AudioDeviceInfo audioDeviceInfo) throws Exception {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioDeviceInfo != null) {
			// Logs every entry the stream visits and returns the first one whose address equals
			// the output's address.
			Optional<BoundedBluetoothDevice> device = boundedBluetoothDevices.values().stream().peek(boundedBluetoothDevice -> ClientSingleton.toLog(getClass().getSimpleName(), "ConnectedBluetoothDevices device=" + boundedBluetoothDevice)).filter(boundedBluetoothDevice -> boundedBluetoothDevice.getAddress().equals(audioDeviceInfo.getAddress())).collect(Collectors.toList()).stream().findFirst();
			if (device.isPresent()) {
				return device.get().getBluetoothDevice();
			}
		}
		// Null below O, for a null argument, or when no entry has that address.
		return null;
	}

	public synchronized boolean isDeviceThWearableWristWatch(String address) {
		return boundedBluetoothDevices.values().stream().anyMatch(boundedBluetoothDevice -> boundedBluetoothDevice.isWearableWristWatch() && boundedBluetoothDevice.equals(address));
	}

	/**
	 * Keeps entries that are not wearable and are connected or connecting. It returns an empty
	 * list when there is no adapter, the adapter is disabled, or an exception is thrown.
	 */
	private List<BoundedBluetoothDevice> getConnectedBoundedDevices() {
		try {
			BluetoothAdapter myBluetooth = BluetoothAdapter.getDefaultAdapter();
			if (myBluetooth != null && myBluetooth.isEnabled()) {
				List<BoundedBluetoothDevice> list = boundedBluetoothDevices.values().stream().filter(boundedBluetoothDevice -> {
					int currentConnectionState = boundedBluetoothDevice.getCurrentConnectionState();
					if (ClientSingleton.getClassSingleton().getActiveLine() != null && boundedBluetoothDevice.isWearableWristWatch()) {
						// While a line is active, a wrist watch gets -10, which equals neither
						// STATE_CONNECTED nor STATE_CONNECTING, so it is excluded.
						currentConnectionState = -10;
					}
					return !boundedBluetoothDevice.isWearable() && (currentConnectionState == BluetoothProfile.STATE_CONNECTED || currentConnectionState == BluetoothProfile.STATE_CONNECTING);
				}).collect(Collectors.toList());

				ClientSingleton.toLog(TAG, "getConnectedBoundedDevices list.size() =" + list);

				if (list.size() == 1 && list.get(0).isWearable()) {
					list.clear();
				}

				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new ArrayList<>();
	}

	/**
	 * Adds each bonded device that is not yet present and keeps existing entries with their state;
	 * devices no longer bonded are never removed. Any exception is printed and leaves the map as
	 * it was.
	 */
	public void collectBoundedDevices() {
		try {
			BluetoothAdapter myBluetooth = BluetoothAdapter.getDefaultAdapter();
			if (myBluetooth != null) {
				if (!myBluetooth.isEnabled() || myBluetooth.getBondedDevices().isEmpty()) {
					ClientSingleton.toLog(TAG, "collectBoundedDevices not enabled");
					return;
				}

				Set<BluetoothDevice> pairedDevices = myBluetooth.getBondedDevices();
				ClientSingleton.toLog(TAG, "pairedDevices = " + pairedDevices.size());
				pairedDevices.forEach(bluetoothDevice -> {
					if ((bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) && (!boundedBluetoothDevices.containsKey(bluetoothDevice.toString()))) {
						boundedBluetoothDevices.put(bluetoothDevice.toString(), new BoundedBluetoothDevice(bluetoothDevice));
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Call after collectBoundedDevices, since it only asks for profiles that entries report. For
	 * example, two headsets that each report HEADSET and A2DP lead to only two getProfileProxy
	 * calls. The proxies arrive asynchronously in BluetoothProfileListener.
	 */
	public void initBluetoothProfiles() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) return;

		ArrayList<Integer> bluetoothProfiles = new ArrayList<>();
		BluetoothProfile.ServiceListener profileListener = new BluetoothProfileListener();

		boundedBluetoothDevices.values().stream().forEach(boundedBluetoothDevice -> boundedBluetoothDevice.getBluetoothProfiles().stream().forEach(profile -> {
			if (!bluetoothProfiles.contains(profile)) {
				bluetoothProfiles.add(profile);
				bluetoothAdapter.getProfileProxy(ClientSingleton.getApplicationContext(), profileListener, profile);
			}
		}));
	}


	public void setBluetoothSco() {
		AudioManager audioManager = (AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);

		// Does nothing if SCO is already on, so the receiver and mode are not touched twice.
		if (audioManager.isBluetoothScoOn()) return;

		// The audio-state receiver is registered before SCO starts so that the first state changes
		// are caught.
		registerBluetoothAudioStateReceiver();

		// Communication mode is set before SCO is requested, matching the usual AudioManager order
		// for voice routing.
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

		ClientSingleton.toLog(TAG, "setSpeakerOn startBluetoothSco");

		setBluetoothSco(audioManager, true);

		// From S, routing picks a communication device; older versions start SCO directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			setBluetoothSco(true);
		} else {
			audioManager.startBluetoothSco();
		}

		ClientSingleton.toLog(TAG, "setSpeakerOn startBluetoothSco done audioManager.getMode()=" + audioManager.getMode() + " audioManager.isBluetoothScoOn()=" + audioManager.isBluetoothScoOn());
	}

	private void resetSco() {
		AudioManager audioManager = (AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);

		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.stopBluetoothSco();

		setBluetoothSco(audioManager, false);

		audioManager.setSpeakerphoneOn(false);
	}

	public void releaseBluetoothSco() {
		AudioManager audioManager = (AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);

		// Does nothing if SCO is already off, which mirrors the guard in setBluetoothSco.
		if (!audioManager.isBluetoothScoOn()) return;

		isSendRequestSCO = false;

		// The receiver is removed before SCO stops, so the resulting audio-state broadcasts are
		// not delivered here.
		unregisterBluetoothAudioStateReceiver();

		ClientSingleton.toLog(TAG, "setSpeakerOn stopBluetoothSco");

		setBluetoothSco(audioManager, false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			setBluetoothSco(false);
		} else {
			audioManager.stopBluetoothSco();
		}

		ClientSingleton.toLog(TAG, "setSpeakerOn stopBluetoothSco done MODE_IN_CALL audioManager.getMode()=" + audioManager.getMode());

	}


	/**
	 * Any exception from setBluetoothScoOn is printed and swallowed, so callers always go on to
	 * their next step.
	 */
	private void setBluetoothSco(AudioManager audioManager, boolean mode) {
		try {
			audioManager.setBluetoothScoOn(mode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With true, it selects the first SCO device among the available communication devices. If
	 * there is none, routing stays as it was, and a refused selection is only logged. With false,
	 * clearCommunicationDevice returns routing to the system default.
	 */
	@RequiresApi(api = Build.VERSION_CODES.S)
	private void setBluetoothSco(boolean mode) {

		ClientSingleton.toLog(TAG, "setBluetoothSco mode =" + mode);

		AudioManager am = (AudioManager) ClientSingleton.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		if (mode) {
			// Get list of available communication devices
			List<AudioDeviceInfo> devices = am.getAvailableCommunicationDevices();

			// Search for Bluetooth SCO device
			AudioDeviceInfo btA2dpDevice = null;
			for (AudioDeviceInfo device : devices) {
				ClientSingleton.toLog(TAG, "setBluetoothSco device=" + device + " device.getType()=" + device.getType());
				if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
					btA2dpDevice = device;
					break;
				}
			}

			// If Bluetooth SCO device found, set it as the communication device
			if (btA2dpDevice != null) {
				boolean result = am.setCommunicationDevice(btA2dpDevice);
				if (!result) {
					ClientSingleton.toLog(TAG, "setBluetoothSco audioDeviceInfo =" + btA2dpDevice + "Error=" + result);
				}
			}

		} else {
			am.clearCommunicationDevice();
		}
	}

	/**
	 * Returns at most two outputs, keyed by AudioDeviceInfo type, whose address equals the entry's
	 * address. A later output of the same type replaces an earlier one. The map is empty below S
	 * or when nothing matches.
	 */
	@RequiresApi(api = Build.VERSION_CODES.S)
	private Map<Integer, AudioDeviceInfo> getAudioDeviceInfos(BoundedBluetoothDevice boundedBluetoothDevice){
		Map<Integer, AudioDeviceInfo> map = new HashMap<>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			AudioManager am = (AudioManager) ClientSingleton.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
			for (AudioDeviceInfo device : devices) {
				ClientSingleton.toLog(TAG, "setRouteForAudio device=" + device.getProductName() + " device.getType()=" + device.getType());

				if (boundedBluetoothDevice.getAddress().equals(device.getAddress())) {
					if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
						map.put(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, device);
					} else if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
						map.put(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, device);
					}
				}
			}
		}
		return map;
	}

	public void removeAudioDeviceInfos(BoundedBluetoothDevice device) {
		device.removeAudioDeviceInfos();
	}

	/**
	 * True only when the device found by getConnectedBluetoothDevice has a car-audio or hands-free
	 * class. It is false when no device is found or the class is null.
	 */
	public boolean isAudioVideoCarClass() {
		BluetoothDevice device = getConnectedBluetoothDevice();

		if (device == null) return false;

		return device.getBluetoothClass() != null && (device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO || device.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);
	}

	/**
	 * Fans each proxy event out to every entry in the map, without taking the instance lock.
	 */
	class BluetoothProfileListener implements BluetoothProfile.ServiceListener {

		@Override
		public void onServiceConnected(int profileType, BluetoothProfile proxy) {
			// Each entry reads its own state for this profile from the proxy.
			boundedBluetoothDevices.values().forEach(boundedBluetoothDevice -> boundedBluetoothDevice.setCurrentConnectionState(profileType, proxy));
		}

		@Override
		public void onServiceDisconnected(int profileType) {
			// When a profile service goes away, every entry forgets its state for that profile.
			boundedBluetoothDevices.values().forEach(boundedBluetoothDevice -> boundedBluetoothDevice.removeCurrentConnectionState(profileType));
		}
	}

}
