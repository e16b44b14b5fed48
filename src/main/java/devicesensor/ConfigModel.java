/*
 * Holds settings parsed from config.json, including the polled device list.
 */
package devicesensor;

import java.util.List;

public class ConfigModel {
    public int timeout;
    public int baud;
    public int sleep;
    public List<DeviceModel> devices;
}
