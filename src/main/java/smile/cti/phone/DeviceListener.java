/*
 * Told about events of the phone's audio and video devices. The devices keep the listener they
 * are given; no event of theirs is defined yet.
 */
package smile.cti.phone;

public interface DeviceListener
{
}
