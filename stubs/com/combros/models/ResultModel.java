// Stand-in for the hardware library's result: the real library and its serial device can't be
// had here. See README.
package com.combros.models;

public class ResultModel {
    /** 0 is success; any other value is an error code. */
    public int error;
    public Object data;

    public ResultModel(int error, Object data) {
        this.error = error;
        this.data = data;
    }
}
