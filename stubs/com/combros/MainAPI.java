// Stand-in for the hardware library: the real library and its serial device can't be had here.
// It answers "get" for a 15-digit imei and lets every other call time out. See README.
package com.combros;

import com.combros.models.ResultModel;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MainAPI {

    /** Error code of a call that the device did not answer within the timeout. */
    public static final int NO_ANSWER = 1;

    private final int baud;
    private final int timeout;
    private final Map<String, Integer> asked = new HashMap<>();

    public MainAPI(String port, int baud, int timeout) {
        this.baud = baud;
        this.timeout = timeout;
    }

    public ResultModel callHardware(String command, Map<String, Object> data) {
        Object imei = data.get("imei");
        if ("get".equals(command) && imei instanceof String && ((String) imei).matches("\\d{15}")) {
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("imei", imei);
            reply.put("baud", baud);
            reply.put("count", asked.merge((String) imei, 1, Integer::sum));
            return new ResultModel(0, reply);
        }
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return new ResultModel(NO_ANSWER, data);
    }
}
