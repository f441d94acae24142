/*
 * Byte codes naming face operations, held as static constants so no instance is ever needed.
 */
package com.ttlock.bl.sdk.constant;

public class FaceOperationType {
    // add face
    public final static byte ADD = 0x02;
    // delete face
    public final static byte DELETE = 0x03;
    // clear face
    public final static byte CLEAR = 0x04;
    // modify face
    public final static byte MODIFY = 0x05;
    // deliver face data
    public final static byte DELIVER_FACE_DATA = 0x06;
    // query face feature data from lock
    public final static byte QUERY = 0x01;
    // deliver face feature url
    public final static byte DELIVER_FACE_URL = 0x0A;
}
