/*
 * Checks that the tool's version class reports the runtime library it finds on the classpath, and
 * that it reports null, zero and false once that runtime class cannot be loaded. The missing case
 * loads a second copy of the tool class and calls it by reflection.
 */
package com.ibm.tools.rmic.iiop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void mainPrintsFullNameAndBuild() {
        // Keeps the real stream so the finally block restores it even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals(Version.FULL + System.lineSeparator(), bytes.toString());
    }

    @Test
    void reportsRuntimeOnClasspath() {
        assertTrue(Version.runtimeIsLoadable());
        assertEquals(com.ibm.rmi.util.Version.getBuildLevel(), Version.getRuntimeBuildLevel());
        // Zero means the runtime reported no major version, so a present runtime must give a
        // non-zero value.
        assertNotEquals(0, Version.getVersionMajor());
        assertEquals(Version.getVersionMajor(), Version.getRuntimeVersionMajor());
        assertTrue(Version.runtimeAndToolsAreCompatible());
    }

    @Test
    void reportsMissingRuntime() throws Exception {
        URL classes = Version.class.getProtectionDomain().getCodeSource().getLocation();
        // The platform class loader is the parent so that only the tool's own code location is
        // searched.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.equals("com.ibm.rmi.util.Version")) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        }) {
            // The tool class must come from this loader, because the class already loaded here can
            // still see the runtime.
            Class<?> tool = loader.loadClass(Version.class.getName());
            assertEquals(false, call(tool, "runtimeIsLoadable"));
            assertNull(call(tool, "getRuntimeBuildLevel"));
            assertEquals((short) 0, call(tool, "getRuntimeVersionMajor"));
            assertEquals(false, call(tool, "runtimeAndToolsAreCompatible"));
        }
    }

    /**
     * Results come back boxed, which is why the callers compare against (short) 0 and false.
     */
    private static Object call(Class<?> type, String name) throws Exception {
        return type.getMethod(name).invoke(null);
    }
}
