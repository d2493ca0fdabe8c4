package com.qiniu.droid.rtc.error;

/**
 * An engine error: code 0 means success, any other code a failure with its message.
 */
public class RtcError {
    private final int code;
    private final String message;

    public RtcError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        // Only code 0 means success, so negative codes are failures too.
        return code == 0;
    }

    @Override
    public String toString() {
        return "RtcError{code=" + code + ", message=" + message + "}";
    }
}
