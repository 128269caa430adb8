package com.galravio.bysk.G726;

/**
 * G.726 32kbit/s 解码器状态(变量名取自ITU-T G.726), 由G726_32k.g726_init()得到
 * 数值均为标准中的定点格式: 对数域、比例因子与系数为二补码整数, dq和sr的历史值为11位浮点格式
 * (符号1位, 指数4位, 尾数6位)
 */
public class G726_state_s {
    //慢速比例因子 yl(k-1), 19位
    int yl;
    //快速比例因子 yu(k-1), 13位
    int yu;
    //短时平均幅度 dms, 12位
    int dms;
    //长时平均幅度 dml, 14位
    int dml;
    //速度控制参数 ap, 10位
    int ap;
    //极点系数 a1, a2
    int[] a = new int[2];
    //零点系数 b1..b6
    int[] b = new int[6];
    //p(k-1), p(k-2)的符号(1为负)
    int[] pk = new int[2];
    //量化差值 dq(k-1)..dq(k-6), 浮点格式
    int[] dq = new int[6];
    //重建信号 sr(k-1), sr(k-2), 浮点格式
    int[] sr = new int[2];
    //单音检测 td
    boolean td;
}
