/*
 * One device entry: printed name, imei sent, post-poll wait.
 */
package devicesensor;

public class DeviceModel {
    public String name;
    public String imei;
    public int wait;
}
