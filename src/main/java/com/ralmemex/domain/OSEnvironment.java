/*
 * Works out the platform once, in a static initializer, and caches the results in static fields
 * that the getters only read. It stores a platform label in HOSTNAME, a Windows flag with its
 * opposite Unix flag, the separator used in PATH-style lists, and an upper-cased snapshot of the
 * process environment.
 */
package com.ralmemex.domain;

import java.util.Map;
import java.util.Properties;

public final class OSEnvironment {
    private static String HOSTNAME;
    private static final String ENVPATHDEL;
    private static Properties envVars;
    private static boolean isWindows = false;
    private static boolean isUnix = false;

    static {
        // Lower-casing os.name lets the prefix and contains checks below match whatever case the
        // JVM reports.
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.startsWith("windows")) {
            isWindows = true;
            String architecture = System.getProperty("os.arch").toLowerCase();
            // An os.arch such as "amd64" gives "win64", while one such as "x86" gives "win32".
            if (architecture.endsWith("64")) {
                HOSTNAME = "win64";
            } else {
                HOSTNAME = "win32";
            }
        } else {
            isWindows = false;
            String ver = System.getProperty("os.version");
            // The checks run in order and the first match wins, so any non-Windows name that none
            // of them matches still ends up as "Unix".
            if (osName.contains("aix")) {
                HOSTNAME = String.format("AIX-%s", ver);
            } else if (osName.contains("hp-ux")) {
                HOSTNAME = String.format("HP-UX %s", ver);
            } else if (osName.contains("linux")) {
                HOSTNAME = "Linux";
            } else if (osName.contains("sunos")) {
                // substring(2) drops the first two characters of os.version, so "5.10" becomes
                // "SunOS-10".
                HOSTNAME = String.format("SunOS-%s", ver.substring(2));
            } else if (osName.contains("unix")) {
                HOSTNAME = "Unix";
            } else // I guess we're Unix
            {
                HOSTNAME = "Unix";
            }
        }

        // Every non-Windows system counts as Unix, so exactly one of the two flags is true.
        isUnix = !isWindows;
        ENVPATHDEL = isWindows ? ";" : ":";
        envVars = new Properties();
        Map<String,String> env = System.getenv();
        for (Map.Entry<String, String> entry : env.entrySet()){
            String key = entry.getKey();
            if (!key.startsWith("=")) {
                // Upper-casing the keys means lookups must use upper-case names such as "TEMP". If
                // two keys differ only in case, the one iterated later overwrites the other.
                envVars.put(key.toUpperCase(), entry.getValue());
            }
        }
    } // end static

    private OSEnvironment() {
    }

    public static Properties get() {
        // Callers get a clone, so changes they make do not reach the shared snapshot.
        return (Properties) envVars.clone();
    }

    public static String getProperty(String key) {
        // This is an exact key match, so a lower-case key finds nothing and null is returned.
        return envVars.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        String val = envVars.getProperty(key);
        return (val == null) ? defaultValue : val;
    }

    public static boolean isWindows() {
        return isWindows;
    }

    public static boolean isUnix() {
        return isUnix;
    }

    public static String getHostname() {
        return HOSTNAME;
    }

    public static String getEnvPathDelim() {
        return ENVPATHDEL;
    }

    public static void main(String[] args) {
        System.out.format("OS %s Path separator %s%nIsWindows %s IsLinux %s%nTemp %s%n", OSEnvironment.getHostname(), OSEnvironment.getEnvPathDelim(),
                String.valueOf(OSEnvironment.isWindows()), String.valueOf(OSEnvironment.isUnix()),
                OSEnvironment.getProperty("TEMP"));
    }

}
