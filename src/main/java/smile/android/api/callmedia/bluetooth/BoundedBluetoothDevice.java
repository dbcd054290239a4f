/*
 * Wraps one Android BluetoothDevice and keeps the app's view of it: which Bluetooth profiles its
 * class suggests, a per-profile connection state, whether it is wearable or a watch, and a
 * profile-to-AudioDeviceInfo map. The constructor derives the profile list and wearable flag once
 * from the device class. Callers then feed connection states, either per profile from a
 * BluetoothProfile proxy or as one state applied to every profile, and read the summary through
 * getCurrentConnectionState. Equality and hashing use the hardware address, so wrappers built
 * separately for the same device compare equal.
 */
package smile.android.api.callmedia.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * Mutable and unsynchronized: the profile list, state map and audio map are plain collections
 * changed in place by the setters below.
 */
public class BoundedBluetoothDevice {
    /**
     * Profile ids understood by the hidden BluetoothClass.doesClassMatch(int)
     */
    private final int PROFILE_HEADSET = 0;
    private final int PROFILE_A2DP = 1;
    private final int PROFILE_OPP = 2;
    private final int PROFILE_HID = 3;
    private final int PROFILE_PANU = 4;
    private final int PROFILE_NAP = 5;
    private final int PROFILE_A2DP_SINK = 6;

    /**
     * Simple class name, passed as the tag to every ClientSingleton.toLog call here.
     */
    private final String TAG = getClass().getSimpleName();
    /**Our reference to bluetooth device */
    final private BluetoothDevice bluetoothDevice;
    /**BluetoothDevice Profiles : Bluetooth profiles that this device supports */
    final private ArrayList<Integer> bluetoothProfiles = new ArrayList<>();
    /**bluetooth devices connection states : Connection state For each bluetooth profile (if available) */
    private final Map<Integer, Integer> currentConnectionState = new HashMap<>();
    /** Mapping between BluetoothProfiles and AudioDevicesInfo */
    private final Map<Integer, AudioDeviceInfo> audioDeviceInfoMap = new HashMap<>();
    /**
     * Is this a wearable device
     * */
    private boolean isWearable = false;

    /**
     * initBluetoothProfiles runs first, so the profile list and wearable flag are already set when
     * the constructor logs.
     */
    public BoundedBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        // check bluetoothDevice's bluetoothProfiles
        initBluetoothProfiles();

        // The device class may be null, so this line prints "NULL" instead of dereferencing it,
        // and the next log line is guarded the same way.
        ClientSingleton.toLog(TAG,"bluetoothDevice="+bluetoothDevice.getName() + " bluetoothDevice.getBluetoothClass()="+bluetoothDevice.getBluetoothClass()
                + " getDeviceClass()="+ ((null == bluetoothDevice.getBluetoothClass()) ? "NULL" : bluetoothDevice.getBluetoothClass().getDeviceClass()));
        if(null != bluetoothDevice.getBluetoothClass()) {
            ClientSingleton.toLog(TAG, " bluetoothClass.getMajorDeviceClass()=" + bluetoothDevice.getBluetoothClass().getMajorDeviceClass() + " bluetoothDevice.getBluetoothClass()=" + bluetoothDevice.getBluetoothClass().getDeviceClass());
        }

    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public ArrayList<Integer> getBluetoothProfiles() {
        return bluetoothProfiles;
    }

    public boolean isWearable() {
        return isWearable;
    }

    public void setWearable(boolean wearable) {
        isWearable = wearable;
    }

    /**
    * returns BluetoothProfile.STATE_DISCONNECTED if all profiles are disconnected
    */
    public int getCurrentConnectionState() {
        // return BluetoothProfile.STATE_DISCONNECTED if all profiles are disconnected
        int state = BluetoothProfile.STATE_DISCONNECTED;
        // check if current state for this profile is STATE_CONNECTED or STATE_CONNECTING
        List<Integer> connectedStates = currentConnectionState.values().stream()
                .filter(integer -> integer == BluetoothProfile.STATE_CONNECTED || integer == BluetoothProfile.STATE_CONNECTING)
                .collect(Collectors.toList());

        // The value 1 equals BluetoothProfile.STATE_CONNECTING, so any connected or connecting
        // profile collapses to 1. Example: states {HEADSET=0, A2DP=2} keep only the 2, the list is
        // not empty, and 1 is returned. An empty map returns STATE_DISCONNECTED.
        if(!connectedStates.isEmpty()){
            // at least one profile is connected or connecting
            return 1;
        }

        // none of the profiles is connected or connecting
        return state;
    }

    /**
     * Asks the given profile proxy for this device's state and stores it under profileId, adding
     * the key if it is new. If the proxy call throws, the exception is only logged and the map
     * keeps its previous entry for that profile.
     */
    public void setCurrentConnectionState(int profileId, BluetoothProfile bluetoothProfile) {
        try{
            int state = bluetoothProfile.getConnectionState(getBluetoothDevice());
            currentConnectionState.put(profileId, state);
            if(state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING){
                ClientSingleton.toLog(TAG,"setCurrentConnectionState bluetoothDevice.getName()="+bluetoothDevice.getName() + "  "+currentConnectionState + " isWearableWatch = "+isWearableWatch() + " isWearable="+isWearable());
            }
        }catch (Exception erroe){
            ClientSingleton.toLog(TAG,"setCurrentConnectionState bluetoothDevice.getName()="+bluetoothDevice.getName() + " error :"+erroe.getMessage());
        }
    }

    /**
    *
    * @param state either BluetoothProfile.STATE_DISCONNECTED or BluetoothProfile.STATE_CONNECTING or BluetoothProfile.STATE_CONNECTED
    * */
    public boolean setCurrentConnectionState(int state) {
        // With no recorded states yet, the state is seeded for every profile found at
        // construction; if that list is empty, the map stays empty. Otherwise only profiles
        // already in the map are overwritten, so profiles removed earlier are not brought back.
        if(currentConnectionState.isEmpty()){
            // set a currentConnectionState STATE = state for all profiles supported
            bluetoothProfiles.stream().forEach(integer -> {
                currentConnectionState.put(integer, state);
            });
        }else{
            // re-visit each profile in currentConnectionState and reset it with report state
            currentConnectionState.keySet().stream().forEach(integer -> {
                // put on an existing key is not a structural change to a HashMap, so overwriting
                // values while streaming keySet does not throw ConcurrentModificationException.
                currentConnectionState.put(integer,state);
            });
        }

        if(state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING){
            ClientSingleton.toLog(TAG,"setCurrentConnectionState bluetoothDevice.getName()="+((bluetoothDevice.getName()==null) ? bluetoothDevice.toString() : bluetoothDevice.getName())+"  "+currentConnectionState);

        }

        // The return value is the wearable flag, whatever state was passed in.
        return isWearable();
    }

    /**
     * Despite the parameter name, the value is used as a profile id: it is removed as a key from
     * the state map and as every matching element from the profile list.
     */
    public void removeCurrentConnectionState(int state) {
        // remove the profileId from currentConnectionState MAP
        currentConnectionState.remove(state);
        // remove all equal bluetoothProfile = profileId
        for (int i = bluetoothProfiles.size()-1; i >= 0; i--) {
            // The Integer element is unboxed and compared by value, and remove(i) takes an int, so
            // it removes by index, not by value. Walking backward keeps the indexes of elements
            // not yet visited unchanged after each removal.
            if(bluetoothProfiles.get(i) == state){
                bluetoothProfiles.remove(i);
            }
        }
    }

    /**
    * return true if this device is of any of these types
    * BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
    * BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
    */
    public boolean isAudioVideoCarClass() {
        // Dereferences the device class with no null check, so it must only be called when the
        // device reports a class.
        return bluetoothDevice.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO ||
                bluetoothDevice.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE;
    }

    public List<UUID> getUuids() {
        List<UUID> uuidList = new ArrayList<>();
        // getUuids() may return null, and the result is then an empty list; otherwise each
        // ParcelUuid is unwrapped in order.
        if (bluetoothDevice.getUuids() == null) return uuidList;
        Arrays.asList(bluetoothDevice.getUuids()).stream().forEach(parcelUuid -> {
            uuidList.add(parcelUuid.getUuid());
        });
        return uuidList;
    }

    /**
     * @return AudioManager.MODE_NORMAL for loudspeakers, AudioManager.MODE_IN_COMMUNICATION otherwise
     */
    public int getAudioManagerMode() {
        BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();
        boolean isDeskLoudSpeaker = (null!= bluetoothClass
                && bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER);
        // Only a device class of AUDIO_VIDEO_LOUDSPEAKER selects MODE_NORMAL; a null class or any
        // other class gives MODE_IN_COMMUNICATION.
        if(isDeskLoudSpeaker){
            return AudioManager.MODE_NORMAL;
        }

        return AudioManager.MODE_IN_COMMUNICATION;
    }


    /**
     * Writes the device type, address, raw class and one true/false line for each listed class
     * constant to Log under the tag "found"; it changes no state.
     */
    private void getBluetoothClass() {
        BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();
        Log.d("found", "type "+bluetoothDevice.getType() );
        Log.d("found", "type "+bluetoothDevice.getAddress() );
        if (null != bluetoothClass) {
            Log.d("found", "class "+bluetoothClass.getDeviceClass() );
            Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER "+ (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER) );
            Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE "+ (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) );
            Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO "+ (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO) );
            Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES "+ (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES) );
            Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO "+ (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) );
            Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO "+ (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO) );
            Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER "+ (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER) );
            Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING "+ (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING) );
            Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET "+ (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) );
            Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO "+ (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO) );
            Log.d("found", "BluetoothClass.Device.COMPUTER_UNCATEGORIZED "+ (bluetoothClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_UNCATEGORIZED) );
            Log.d("found", "BluetoothClass.Device.COMPUTER_DESKTOP "+ (bluetoothClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_DESKTOP) );
            Log.d("found", "BluetoothClass.Device.COMPUTER_LAPTOP "+ (bluetoothClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_LAPTOP) );
            Log.d("found", "BluetoothClass.Device.COMPUTER_WEARABLE "+ (bluetoothClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_WEARABLE) );
            Log.d("found", "BluetoothClass.Device.WEARABLE_UNCATEGORIZED "+ (bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_UNCATEGORIZED) );
            Log.d("found", "BluetoothClass.Device.WEARABLE_WRIST_WATCH "+ (bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_WRIST_WATCH) );
            Log.d("found", "BluetoothClass.Device.WEARABLE_PAGER "+ (bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_PAGER) );
            Log.d("found", "BluetoothClass.Device.WEARABLE_JACKET "+ (bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_JACKET) );
            Log.d("found", "BluetoothClass.Device.WEARABLE_HELMET "+ (bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_HELMET) );
            Log.d("found", "BluetoothClass.Device.WEARABLE_GLASSES "+ (bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_GLASSES) );
        }
    }

    public boolean isWearableWatch() {
        if(bluetoothDevice == null) return false;
        BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();
        if(null == bluetoothClass) return false;
        boolean isWatch = false;
        // Matches wrist watch, uncategorized wearable, or a device class equal to the
        // Major.UNCATEGORIZED constant.
        if (bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_WRIST_WATCH ||
                bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_UNCATEGORIZED ||
                bluetoothClass.getDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED) {
            isWatch = true;
        }

        // a communication device is not considered a watch
        if(isWatch){
            // A class match is dropped when the address is among the available communication
            // devices; below Android S that check is always false, so the class match alone
            // decides.
            isWatch = !isCommunicationDevice(bluetoothDevice);
        }

        return isWatch;
    }

    /**
     * fetch a bluetooth profiles that this device supports.
     */
    private void initBluetoothProfiles() {
        BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();
        // Without a device class, the profile list stays empty and the wearable flag stays false.
        if (bluetoothClass == null) return;

        // doesclassMatch returns false on any reflection failure, so a missing hidden method just
        // leaves profiles out.
        if (doesclassMatch(PROFILE_HEADSET, bluetoothClass))
            bluetoothProfiles.add(BluetoothProfile.HEADSET);

        // The other profiles are checked only when HEADSET did not match, so a headset-class
        // device ends up with exactly one profile, HEADSET.
        if (bluetoothProfiles.isEmpty()) {
            if (doesclassMatch(PROFILE_A2DP, bluetoothClass))
                bluetoothProfiles.add(BluetoothProfile.A2DP);

            if (doesclassMatch(PROFILE_OPP, bluetoothClass))
                bluetoothProfiles.add(20); // BluetoothProfile.OPP (hidden)

            if (doesclassMatch(PROFILE_HID, bluetoothClass))
                bluetoothProfiles.add(4); // BluetoothProfile.HID_HOST (hidden)

            if (doesclassMatch(PROFILE_PANU, bluetoothClass))
                bluetoothProfiles.add(5); // BluetoothProfile.PAN (hidden)

            if (doesclassMatch(PROFILE_A2DP_SINK, bluetoothClass))
                bluetoothProfiles.add(11); // BluetoothProfile.A2DP_SINK (hidden)

        }

        // Only the five wearable classes below set the flag; WEARABLE_WRIST_WATCH is not among
        // them and is handled by isWearableWatch and isWearableWristWatch.
        int deviceClass = bluetoothClass.getDeviceClass();
        // If deviceClass is one of the wearable devices, set the wearable flag for the device
        if (deviceClass == BluetoothClass.Device.WEARABLE_UNCATEGORIZED  // 1792
                || deviceClass == BluetoothClass.Device.WEARABLE_PAGER //1800
                || deviceClass == BluetoothClass.Device.WEARABLE_JACKET // 1804
                || deviceClass == BluetoothClass.Device.WEARABLE_HELMET // 1808
                || deviceClass == BluetoothClass.Device.WEARABLE_GLASSES) {  // 1812
            setWearable(true); // set this device to be a wearable device
        }

        ClientSingleton.toLog(TAG,"BluetoothDevice : " + bluetoothDevice.getName() + " bluetoothClass.getDeviceClass()=" + deviceClass + " bondState=" + bluetoothDevice.getBondState() + " bluetoothProfiles=" + bluetoothProfiles + " isWearable=" + isWearable() + " isWearableWatch=" + isWearableWatch());
    }

    /**
     * Stricter than isWearableWatch: only the exact wrist-watch class counts, with no
     * communication-device check.
     */
    public boolean isWearableWristWatch() {
        boolean isWatch = false;
        try{
            if(null != bluetoothDevice && null != bluetoothDevice.getBluetoothClass()
            && bluetoothDevice.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.WEARABLE_WRIST_WATCH){  // == 1796
                isWatch = true;
            }
        }catch (Exception ignored){}
        return isWatch;
    }

    public boolean equals(String deviceMacId) {
        // An overload, not an override of Object.equals: true only when both the given MAC string
        // and the device are non-null and the string equals the device address exactly.
        return (deviceMacId != null
                && bluetoothDevice != null
                && deviceMacId.equals(bluetoothDevice.getAddress())
        );
    }

    /**
     * Uses reflection on an instance of BluetoothClass to call the hidden method that
     * finds if a particular profile is supported by the specified class object.
     */
    private static boolean doesclassMatch(int profile, BluetoothClass bluetoothClass) {
        try {
            // The method is looked up on every call and not cached; each failure prints its stack
            // trace and yields false.
            Method method = BluetoothClass.class.getMethod("doesClassMatch", int.class);
            method.setAccessible(true);
            // The profile argument is one of the PROFILE_* ids above, not a BluetoothProfile
            // constant.
            boolean doesClassMatch = (boolean) method.invoke(bluetoothClass, profile);
            return doesClassMatch;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Logs the GATT and GATT_SERVER connection states of this device and the list of connected
     * devices from BluetoothManager; any exception is printed and the method returns normally.
     */
    private void checkForGATT() {
        BluetoothManager bluetoothManager = (BluetoothManager) ClientSingleton.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        int state = -1;
        try {

            state = bluetoothManager.getConnectionState(this.bluetoothDevice, 7); //BluetoothProfile.GATT
            ClientSingleton.toLog(TAG,"BluetoothDevice : " + bluetoothDevice.getName() + " checkForGATT BluetoothProfile.GATT="+state);
            state = bluetoothManager.getConnectionState(this.bluetoothDevice, 8);//BluetoothProfile.GATT_SERVER
            ClientSingleton.toLog(TAG,"BluetoothDevice : " + bluetoothDevice.getName() + " checkForGATT BluetoothProfile.GATT_SERVER="+state);

            List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(7);

            ClientSingleton.toLog(TAG,"BluetoothDevice : " + bluetoothDevice.getName() + " checkForGATT BluetoothProfile.GATT="+connectedDevices);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public String toString() {
        // Falls back to BluetoothDevice.toString() when the device reports no name.
        return "BoundedBluetoothDevice " + ((bluetoothDevice.getName() == null) ? bluetoothDevice.toString() : bluetoothDevice.getName());
    }

    private boolean isCommunicationDevice(BluetoothDevice bluetoothDevice) {
        boolean isDevice = false;
        // Check if the bluetoothDevice is a communication device
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Runs only on Android S and later, where getAvailableCommunicationDevices exists.
            AudioManager mAudioManager = (AudioManager) ClientSingleton.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (null != mAudioManager) {
                List<AudioDeviceInfo> devices = mAudioManager.getAvailableCommunicationDevices();
                for (AudioDeviceInfo audioDeviceIf: devices) {
                    // Entries with a null or empty address are skipped, and the device's own
                    // address must also be non-empty, so two blank addresses never count as a
                    // match.
                    if (audioDeviceIf.getAddress() != null
                            && !audioDeviceIf.getAddress().isEmpty()
                            && bluetoothDevice.getAddress() != null
                            && !bluetoothDevice.getAddress().isEmpty()) {
                        if (audioDeviceIf.getAddress().equals(bluetoothDevice.getAddress())) {
                            // bluetooth communication device found
                            isDevice = true;
                            break;
                        }
                    }
                }
            }
        }

        return isDevice;
    }

    /**
     *
     * @param audioDeviceInfos Map<bluetoothProfile, audioDeviceInfo> or Empty if list is to be removed
     */
    public void setAudioDeviceInfos(Map<Integer, AudioDeviceInfo> audioDeviceInfos) {
        // An empty map is the signal to clear all entries; a non-empty map is merged, replacing
        // entries with the same profile key and keeping the others.
        if(audioDeviceInfos.isEmpty()){
            this.audioDeviceInfoMap.clear();
        }else{
            this.audioDeviceInfoMap.putAll(audioDeviceInfos);
        }
    }

    public void removeAudioDeviceInfos() {
        this.audioDeviceInfoMap.clear();
    }

    /**
     * Looks up by the map key, which setAudioDeviceInfos documents as the Bluetooth profile;
     * returns null when no entry exists for it.
     */
    public AudioDeviceInfo getAudioDeviceInfo(int deviceId) {
        return audioDeviceInfoMap.get(deviceId);
    }

    public boolean hasAudioDeviceInfo() {
        return !this.audioDeviceInfoMap.isEmpty();
    }

    String getAddress() {
        return this.bluetoothDevice.getAddress();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof BoundedBluetoothDevice) {
            BoundedBluetoothDevice boundedBluetoothDevice = ((BoundedBluetoothDevice) obj);
            // Wrappers are equal when their addresses are equal, which matches hashCode below.
            return this.getAddress().equals(boundedBluetoothDevice.getAddress());
        } else if(obj instanceof BluetoothDevice) {
            BluetoothDevice btDevice = ((BluetoothDevice) obj);
            return this.getAddress().equals(btDevice.getAddress());
        } else {
            // Any other object is compared by its toString() form, so a plain MAC string equals a
            // wrapper with that address.
            return this.getAddress().equals(obj.toString());
        }
    }

    @Override
    public int hashCode() {
        // String.valueOf turns a null address into "null" before hashing, so hashCode itself does
        // not throw on a missing address.
        return String.valueOf(getAddress()).hashCode();
    }

}
