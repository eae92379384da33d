// Plain stand-in of the abto SIP SDK and its PBX (not served).
package org.abtollc.utils.codec;

public enum Codec { G729, GSM, PCMU, PCMA, H264, H263_1998 }
