package com.telmerex.mobile.sdk.api.types;

/** A sub file (segment) of a file; named by the sub-file reader events, which this SDK does not raise. */
public class TelmerexNeonSubFile {
}
