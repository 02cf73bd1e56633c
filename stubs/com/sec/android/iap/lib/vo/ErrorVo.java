// Stand-in for Samsung IAP's error value: code 0 is success.
package com.sec.android.iap.lib.vo;

public class ErrorVo {
    private final int mErrorCode;
    private final String mErrorString;

    public ErrorVo(int errorCode, String errorString) {
        mErrorCode = errorCode;
        mErrorString = errorString;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorString() {
        return mErrorString;
    }

    @Override
    public String toString() {
        return "ErrorVo " + mErrorCode + ": " + mErrorString;
    }
}
