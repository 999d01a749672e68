/*
 * Version data that the runtime library shares with the tools built beside it.
 */
package com.ibm.rmi.util;

public class PartnerVersionUtil {
    /**
     * The major version of the runtime, read by the tool as its own. Not 0: the tool reads 0
     * as a runtime that reports no major version.
     */
    public static final short ORB_MAJOR = 6;
}
