/*
 * Pairs each impression kind with a fixed integer code, 2001 for the in-app view and 2002 for the
 * detail view, which getCode returns.
 */
package com.belmenia.sdk;

/**
 * Ways a device shows a Message; each code is sent as the code of a session event.
 */
public enum CarnivalImpressionType {
    IMPRESSION_TYPE_IN_APP_VIEW(2001),
    IMPRESSION_TYPE_DETAIL_VIEW(2002);

    private final int code;

    CarnivalImpressionType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
