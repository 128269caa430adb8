package com.galravio.bysk;

import com.galravio.bysk.Adpcm.Adpcm;
import com.galravio.bysk.G726.G726_32k;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** 对讲与实时音频的解码器，对照按标准手算的值；每字节先解低 4 位，输出 16 位小端 PCM */
public class AudioDecoderTest {

    /**
     * G.726 32k，从 g726_init() 起：预测为 0，y = 544，码 7 的 dq = 2^(4+49/128) 取整 22，采样 22<<2 = 88；
     * 之后 yu = 1649、yl = 35921、ap = 32，y = 561 + 1088*8/64 = 697，码 7（或反码 8）的 |dq| = 26，采样 ±104
     */
    @Test
    public void g726DecodesFromInitialState() {
        byte[] out = new byte[4];
        // One input byte yields 4 output bytes: its low nibble, then its high nibble, each decoded
        // to one 16-bit little-endian sample. With 0x77 both codes are 7.
        assertEquals(4, G726_32k.decoder(G726_32k.g726_init(), out, new byte[]{0x77}, 0, 1));
        assertArrayEquals(new byte[]{88, 0, 104, 0}, out);
        // A new g726_init() state makes the first sample 88 again. Only the high nibble changes (8
        // instead of 7), so only the second sample flips to -104, which is bytes -104, -1.
        G726_32k.decoder(G726_32k.g726_init(), out, new byte[]{(byte) 0x87}, 0, 1);
        assertArrayEquals(new byte[]{88, 0, -104, -1}, out);
    }

    /**
     * IMA ADPCM，每帧从它 4 字节帧头的状态解起（预测值 16 位小端、步长索引、保留的 0）。流中间、8000 幅度的正弦峰顶的一帧：
     * 预测值 8000、步长索引 60（步长 2272），码 0 得 8000+284 = 8284，索引 59（步长 2066），码 8 得 8284-258 = 8026；
     * 下一帧从它自己的帧头 0、0 解起，不接着上一帧：码 4 得 7，码 7 得 23，码 8 得 21，码 0 得 23
     */
    @Test
    public void adpcmDecodesEachFrameFromItsHeader() {
        byte[] out = new byte[4];
        // Five bytes are the 4-byte header plus one data byte, giving two samples. Bytes 0x40,
        // 0x1F are 8000 little-endian; 0x5C, 0x20 is 8284 and 0x5A, 0x1F is 8026.
        assertEquals(4, Adpcm.decoder(new byte[]{0x40, 0x1F, 60, 0, (byte) 0x80}, 0, 5, out));
        assertArrayEquals(new byte[]{0x5C, 0x20, 0x5A, 0x1F}, out);
        out = new byte[8];
        // 0x74 decodes as code 4 then code 7, and 0x08 as code 8 then code 0, because the low
        // nibble comes first.
        assertEquals(8, Adpcm.decoder(new byte[]{0, 0, 0, 0, 0x74, 0x08}, 0, 6, out));
        assertArrayEquals(new byte[]{7, 0, 23, 0, 21, 0, 23, 0}, out);
    }
}
