/*
 * Version data of the runtime library. The tool built beside it probes this class by name.
 */
package com.ibm.rmi.util;

public class Version {
    /**
     * The build level of this runtime; tool and runtime come from one build.
     */
    private static final String BUILD_LEVEL = "orb626ifx-20161012.00 (IX90178+IX90179)";

    /**
     * @return Returns the build level.
     */
    public static String getBuildLevel() {
        return BUILD_LEVEL;
    }

    /**
     * @return Returns the major version of this runtime.
     */
    public static short getVersionMajor() {
        return PartnerVersionUtil.ORB_MAJOR;
    }
}
