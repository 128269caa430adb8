package com.galravio.bysk.G726;

/**
 * ITU-T G.726 32kbit/s ADPCM解码(4位码 -> 线性PCM), 按标准第4节的定点计算编写:
 * 逆自适应量化, 比例因子自适应, 速度控制, 两极点六零点自适应预测, 单音与跳变检测
 * 码字排列: 每字节先低4位后高4位(RFC 3551的"小端"排列, 即ffmpeg的g726le)
 * 输出: 重建信号sr(14位线性)左移2位成16位, 小端存放
 */
public class G726_32k {

    //逆量化输出 log2|dq|-y (x128), 下标为|I|; |I|=0为负无穷
    private static final int[] DQLN = {-2048, 4, 135, 213, 273, 323, 373, 425};
    //比例因子乘数 W(I) (x16)
    private static final int[] W = {-12, 18, 41, 64, 112, 198, 355, 1122};
    //速度控制 F(I)
    private static final int[] F = {0, 0, 0, 1, 1, 1, 3, 7};

    /**
     * Reset state: yl 34816 and yu 544. A value of 32 in the dq and sr histories is zero in the
     * float format (exponent 0, mantissa 32).
     */
    public static G726_state_s g726_init() {
        G726_state_s s = new G726_state_s();
        s.yl = 34816;
        s.yu = 544;
        for (int i = 0; i < 6; i++) {
            s.dq[i] = 32;
        }
        s.sr[0] = 32;
        s.sr[1] = 32;
        return s;
    }

    /**
     * @param state  g726_init()得到的状态, 在各次调用之间保持
     * @param out    PCM输出, 至少len*4字节
     * @param in     G.726码流
     * @param offset 起始位置
     * @param len    字节数
     * @return 写入out的字节数(len*4)
     */
    public static int decoder(G726_state_s state, byte[] out, byte[] in, int offset, int len) {
        int outIndex = 0;
        // The low nibble is decoded before the high one, and each input byte yields 4 output
        // bytes.
        for (int i = offset; i < offset + len; i++) {
            int sample = decode(state, in[i] & 0x0F);
            out[outIndex++] = (byte) sample;
            out[outIndex++] = (byte) (sample >> 8);
            sample = decode(state, (in[i] >> 4) & 0x0F);
            out[outIndex++] = (byte) sample;
            out[outIndex++] = (byte) (sample >> 8);
        }
        return outIndex;
    }

    //解一个4位码, 返回16位采样
    private static int decode(G726_state_s s, int code) {
        // 预测: FMULT, ACCUM
        int sezi = 0;
        for (int n = 0; n < 6; n++) {
            sezi += fmult(s.b[n], s.dq[n]);
        }
        // The short casts keep the standard's 16-bit two's-complement wraparound.
        sezi = (short) sezi;
        int sei = (short) (sezi + fmult(s.a[0], s.sr[0]) + fmult(s.a[1], s.sr[1]));
        int sez = sezi >> 1;
        int se = sei >> 1;

        // 量化比例因子: LIMA, MIX
        int al = s.ap >= 256 ? 64 : s.ap >> 2;
        int dif = s.yu - (s.yl >> 6);
        int prod = (Math.abs(dif) * al) >> 6;
        // Mixes the scale factors: y = yl/64 + (yu - yl/64) * al/64. With al at 64, y is yu.
        int y = (s.yl >> 6) + (dif < 0 ? -prod : prod);

        // 逆自适应量化: RECONST, ADDA, ANTILOG (负码为反码, 1111为-0)
        int dqs = code >> 3;
        // Negative codes are one's complement: 1111 gives magnitude 0 and 1000 gives 7.
        int mag = dqs != 0 ? 15 - code : code;
        int dql = DQLN[mag] + (y >> 2);
        // Antilog: bits 7-10 of dql are the exponent and the low 7 bits the fraction. Example: dql
        // 384 gives (128 << 7) >> 11 = 8, which is 2^3.
        int dqmag = dql < 0 ? 0 : ((128 + (dql & 127)) << 7) >> (14 - ((dql >> 7) & 15));
        int dq = dqs != 0 ? -dqmag : dqmag;

        // 重建信号 ADDB, 以及 p(k) = dq + sez (ADDC)
        int sr = (short) (se + dq);
        int dqsez = (short) (dq + sez);

        // 跳变检测 TRANS (用更新前的 td, yl)
        int ylint = s.yl >> 15;
        int ylfrac = (s.yl >> 10) & 31;
        // An integer part above 9 saturates the threshold.
        int thr = ylint > 9 ? 31 << 10 : (32 + ylfrac) << ylint;
        int dqthr = (thr + (thr >> 1)) >> 1;
        // Uses td from the previous sample. td is only updated further down.
        boolean tr = s.td && dqmag > dqthr;

        // 比例因子自适应: FILTD, LIMB, FILTE
        int yu = y + (((W[mag] << 5) - y) >> 5);
        // yu is held to 544..5120.
        yu = Math.max(544, Math.min(5120, yu));
        s.yl = s.yl + yu + ((-s.yl) >> 6);
        s.yu = yu;

        // 预测系数: UPA2, LIMC, UPA1, LIMD, UPB, TRIGB
        int pk0 = dqsez < 0 ? 1 : 0;
        // A transition zeroes all pole and zero coefficients.
        if (tr) {
            s.a[0] = 0;
            s.a[1] = 0;
            for (int n = 0; n < 6; n++) {
                s.b[n] = 0;
            }
        } else {
            int pks1 = pk0 ^ s.pk[0];
            int pks2 = pk0 ^ s.pk[1];
            int a2 = s.a[1] - (s.a[1] >> 7);
            int a1 = s.a[0] - (s.a[0] >> 8);
            if (dqsez != 0) {
                int fa1 = Math.max(-8191, Math.min(8191, s.a[0])) << 2;
                a2 += ((pks2 != 0 ? -16384 : 16384) + (pks1 != 0 ? fa1 : -fa1)) >> 7;
                a1 += pks1 == 0 ? 192 : -192;
            }
            // a2 stays within ±12288 and a1 within ±(15360 - a2).
            a2 = Math.max(-12288, Math.min(12288, a2));
            int a1ul = 15360 - a2;
            s.a[1] = a2;
            s.a[0] = Math.max(-a1ul, Math.min(a1ul, a1));
            for (int n = 0; n < 6; n++) {
                int bn = s.b[n] - (s.b[n] >> 8);
                if (dqmag != 0) {
                    bn += (dqs ^ (s.dq[n] >> 10)) == 0 ? 128 : -128;
                }
                s.b[n] = (short) bn;
            }
        }

        // 延迟: dq, sr, p 的历史 (FLOATA, FLOATB)
        System.arraycopy(s.dq, 0, s.dq, 1, 5);
        s.dq[0] = toFloat(dqs, dqmag);
        s.sr[1] = s.sr[0];
        // Negative values are stored as sign plus a 15-bit magnitude.
        s.sr[0] = sr < 0 ? toFloat(1, (-sr) & 32767) : toFloat(0, sr);
        s.pk[1] = s.pk[0];
        s.pk[0] = pk0;

        // 单音检测: TONE, TRIGB
        s.td = !tr && s.a[1] < -11776;

        // 速度控制: FILTA, FILTB, SUBTC, FILTC, TRIGA
        s.dms += ((F[mag] << 9) - s.dms) >> 5;
        s.dml += ((F[mag] << 11) - s.dml) >> 7;
        if (tr) {
            s.ap = 256;
        } else {
            boolean ax = y < 1536 || s.td || Math.abs((s.dms << 2) - s.dml) >= (s.dml >> 3);
            s.ap += ((ax ? 512 : 0) - s.ap) >> 4;
        }

        // Converts 14-bit sr to 16 bits and clamps to the short range.
        return Math.max(-32768, Math.min(32767, sr << 2));
    }

    //二补码系数(a或b, 16位)乘以浮点格式的信号值, 结果为16位二补码 (FMULT)
    private static int fmult(int an, int srn) {
        // The coefficient magnitude is limited to 13 bits.
        int anmag = an >= 0 ? an >> 2 : (-(an >> 2)) & 8191;
        int anexp = 32 - Integer.numberOfLeadingZeros(anmag);
        int anmant = anmag == 0 ? 32 : (anmag << 6) >> anexp;
        int wanexp = ((srn >> 6) & 15) + anexp;
        int wanmant = ((srn & 63) * anmant + 48) >> 4;
        // Exponents above 26 shift left and are masked to 15 bits.
        int wanmag = wanexp <= 26 ? (wanmant << 7) >> (26 - wanexp) : ((wanmant << 7) << (wanexp - 26)) & 32767;
        int ans = an < 0 ? 1 : 0;
        return ((srn >> 10) ^ ans) != 0 ? -wanmag : wanmag;
    }

    //幅度转为11位浮点格式: 符号<<10 | 指数<<6 | 尾数
    private static int toFloat(int sign, int mag) {
        // The exponent is the bit length of mag, and the mantissa keeps the top 6 bits. Example:
        // mag 5 gives exp 3 and mant 40.
        int exp = 32 - Integer.numberOfLeadingZeros(mag);
        int mant = mag == 0 ? 32 : (mag << 6) >> exp;
        return (sign << 10) + (exp << 6) + mant;
    }
}
