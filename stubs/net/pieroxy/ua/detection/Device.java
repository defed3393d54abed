// Stand-in for the device of the user agent detection library; detection is handed on to
// UserAgentUtils (eu.bitwalker.useragentutils).
package net.pieroxy.ua.detection;

/** The device a user agent runs on. */
public class Device {

    public final DeviceType deviceType;

    public Device(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }
}
