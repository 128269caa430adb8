/*
 * Decodes one IMA ADPCM frame into 16-bit little-endian PCM, starting from the predictor and step
 * index stored in the frame header, so each frame decodes on its own. Each nibble scales the
 * current step into a difference, updates the clamped predictor and moves the step index through
 * INDEX_TABLE.
 */
package com.galravio.bysk.Adpcm;

/**
 * IMA/DVI ADPCM解码: 每个4位码解出一个16位小端PCM采样, 每字节先低4位后高4位
 * 每帧自带编码器在帧首的状态(4字节帧头: 预测值16位小端, 步长索引, 保留的0), 从任何一帧起都能解码
 */
public class Adpcm {

    private static final int[] INDEX_TABLE = {
            -1, -1, -1, -1, 2, 4, 6, 8,
            -1, -1, -1, -1, 2, 4, 6, 8
    };

    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
            19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
            130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
            876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
            5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };

    /**
     * @param in     ADPCM帧: 4字节帧头后跟4位码
     * @param offset 起始位置
     * @param len    字节数(含帧头)
     * @param out    PCM输出, 至少(len-4)*4字节
     * @return 写入out的字节数((len-4)*4)
     */
    public static int decoder(byte[] in, int offset, int len, byte[] out) {
        //预测值
        int valprev = (short) ((in[offset] & 0xFF) | in[offset + 1] << 8);
        //步长索引
        int index = in[offset + 2];
        int outIndex = 0;
        // (len-4)*2 nibbles: a 10-byte frame has 6 data bytes, giving 12 samples and 24 output
        // bytes.
        for (int i = 0; i < (len - 4) * 2; i++) {
            // Even i takes the low nibble and odd i the high nibble of the same byte.
            int code = in[offset + 4 + i / 2] >> (i % 2 * 4) & 0x0F;
            int step = STEP_TABLE[index];
            // The difference is step/8 plus step, step/2 and step/4 for bits 2, 1 and 0; e.g. step
            // 7 with code 3 gives 0 + 3 + 1 = 4.
            int diff = step >> 3;
            if ((code & 4) != 0) diff += step;
            if ((code & 2) != 0) diff += step >> 1;
            if ((code & 1) != 0) diff += step >> 2;
            valprev += (code & 8) != 0 ? -diff : diff;
            if (valprev > 32767) valprev = 32767;
            else if (valprev < -32768) valprev = -32768;
            // Codes 0-3 of either sign move the index down by 1, codes 4-7 up by 2 to 8; it is
            // clamped to 0..88, the range of STEP_TABLE.
            index += INDEX_TABLE[code];
            if (index < 0) index = 0;
            else if (index > 88) index = 88;
            out[outIndex++] = (byte) valprev;
            out[outIndex++] = (byte) (valprev >> 8);
        }
        return outIndex;
    }
}
