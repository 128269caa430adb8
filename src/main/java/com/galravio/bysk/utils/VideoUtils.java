/*
 * Scans an Annex B buffer once, treating each 00 00 01 as both the end of the previous NAL unit
 * and the start of the next. It copies only the first SPS and the first PPS found, each behind a
 * fresh four-byte start code.
 */
package com.galravio.bysk.utils;

/**
 * H.264工具
 */
public class VideoUtils {

    private static final byte[] START_CODE = {0, 0, 0, 1};

    /**
     * 在一帧H.264(Annex B, 起始码00 00 01或00 00 00 01)中找出SPS(类型7)和PPS(类型8)
     *
     * @return {sps, pps}, 各自以00 00 00 01开头; 帧中没有的为null
     */
    public static byte[][] getSPSAndPPS(byte[] frame) {
        byte[][] result = new byte[2][];
        int nalStart = -1;
        // Letting i reach frame.length closes the last NAL unit, which has no start code after it,
        // at the buffer end.
        for (int i = 0; i <= frame.length; i++) {
            boolean atCode = i + 3 <= frame.length && frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 1;
            if (!atCode && i < frame.length) {
                continue;
            }
            if (nalStart >= 0 && nalStart < i) {
                int end = i;
                // 去掉下一个4字节起始码的前导0(NAL单元不以0结尾)
                while (end > nalStart && frame[end - 1] == 0) {
                    end--;
                }
                int type = frame[nalStart] & 0x1F;
                if ((type == 7 || type == 8) && result[type - 7] == null) {
                    byte[] nal = new byte[START_CODE.length + end - nalStart];
                    System.arraycopy(START_CODE, 0, nal, 0, START_CODE.length);
                    System.arraycopy(frame, nalStart, nal, START_CODE.length, end - nalStart);
                    result[type - 7] = nal;
                }
            }
            if (atCode) {
                nalStart = i + 3;
                // Skips the rest of the start code; the loop's i++ then lands on the first payload
                // byte at nalStart.
                i += 2;
            }
        }
        return result;
    }
}
