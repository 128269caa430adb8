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
        assertEquals(4, G726_32k.decoder(G726_32k.g726_init(), out, new byte[]{0x77}, 0, 1));
        assertArrayEquals(new byte[]{88, 0, 104, 0}, out);
        G726_32k.decoder(G726_32k.g726_init(), out, new byte[]{(byte) 0x87}, 0, 1);
        assertArrayEquals(new byte[]{88, 0, -104, -1}, out);
    }

    /**
     * IMA ADPCM，状态在调用之间保持：0 起，码 4 得 7，码 7 得 23，码 8 得 21，码 0 得 23（步长索引 8）；
     * 下一次调用接着解：码 C 得 5，码 F 得 -29
     */
    @Test
    public void adpcmKeepsItsStateAcrossCalls() {
        byte[] out = new byte[8];
        assertEquals(8, Adpcm.decoder(new byte[]{0x74, 0x08}, 0, 2, out));
        assertArrayEquals(new byte[]{7, 0, 23, 0, 21, 0, 23, 0}, out);
        out = new byte[4];
        assertEquals(4, Adpcm.decoder(new byte[]{(byte) 0xFC}, 0, 1, out));
        assertArrayEquals(new byte[]{5, 0, -29, -1}, out);
    }
}
