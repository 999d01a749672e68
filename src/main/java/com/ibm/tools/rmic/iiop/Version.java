/*
 * Reports version data for the RMI over IIOP compiler tool and compares it with the runtime
 * library on the classpath. The static block probes the runtime Version class once, at class load.
 * It falls back to "unknown" or 0 when a method is missing, and to null when the class is absent.
 */
package com.ibm.tools.rmic.iiop;

import com.ibm.rmi.util.PartnerVersionUtil;

/**
 * This class contains various version information for this tool.
 */
public class Version {
    /**
     * The full name of the project.
     */
    public static final String PROJECT_NAME = "IBM Compiler for RMI over IIOP";

    /**
     * The build information about this release.
     */
    public static final String BUILD = getBuildId();

    /**
     * The full name and build tag of this release.
     */
    public static final String FULL = PROJECT_NAME + " build " + BUILD;
	 private static short runtimeVersionMajor = 0;	 // 0 means the runtime does not report a major version
	 private static short inlineVersionMajor = PartnerVersionUtil.ORB_MAJOR;
    private static String runtimeBuildLevel;
    
    static {
		try {
		    // Only checks that the class is present. If it is not, runtimeVersionMajor stays 0.
		    Class.forName("com.ibm.rmi.util.Version");
	  		 try {
		   		 // NoSuchMethodError covers a runtime class that exists but lacks this method.
		   		 runtimeBuildLevel = com.ibm.rmi.util.Version.getBuildLevel();
	    		} catch (NoSuchMethodError e) {
		   		 runtimeBuildLevel = "unknown";
		 		}
	 
	  		 try {
	    			runtimeVersionMajor = com.ibm.rmi.util.Version.getVersionMajor();
	  		 } catch (NoSuchMethodError e) {
	    			runtimeVersionMajor = 0;
	   	 
	 	 	}
		} catch (ClassNotFoundException e) {
	    	// Null is the signal that runtimeIsLoadable reads as "not loadable".
	    	runtimeBuildLevel = null;
		}
    }

    private static String getBuildId() {
        return "orb626ifx-20161012.00 (IX90178+IX90179)";
    }

    public static String asString() {
        return FULL;
    }

    /**
     * @return Returns the build level.
     */
    public static String getBuildLevel() {
        return BUILD;
    }

    /**
     * Returns the build level of the runtime library.
     */
    public static String getRuntimeBuildLevel() {
        return runtimeBuildLevel;
    }
    
    /**
     * Returns whether the runtime library can be loaded.
     */
    public static boolean runtimeIsLoadable () {
        return runtimeBuildLevel != null;
    }
    
    public static boolean runtimeAndToolsAreCompatible() {
		// With no runtime, or one reporting no major version, the left side is 0. The result is
		// then true only when ORB_MAJOR is also 0.
		return runtimeVersionMajor == inlineVersionMajor;
    }
    public static short getVersionMajor() {
	return inlineVersionMajor;
    }
    public static short getRuntimeVersionMajor() {
	return runtimeVersionMajor;
    }

    /**
     * Main entry.
     * @param	args Not used.
     */
    public static void main(String args[]){
        System.out.println(FULL);
    }
}
