// Plain stand-in of the abto SIP SDK and its PBX (not served).
package org.abtollc.utils;

public class Log {
    public static void setLogLevel(int level) {}
    public static void setUseFile(boolean useFile) {}
}
