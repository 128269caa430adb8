/*
 * Converts between bytes, integers, and hex or binary text, and builds framed command packets. The
 * multi-byte readers treat the first byte as the most significant, while intToSmallHex and
 * intToSmallBytes put the least significant byte first. generalPackage and generalPackage2 turn a
 * hex address and command into bytes with hexString2Bytes and copy the data in. They close the
 * frame with an XOR checksum from getXorValue and a 0x0D end byte. Every method is static and none
 * share state.
 */
package com.galravio.bysk.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述 : byte 16进制转换工具类
 */

public class FormatUtil {

    /**
     * 字节数组转换成十六进制字符串
     */
    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; ++i) {
            // The 0xFF mask stops negative bytes from widening to ffffffxx. Each byte becomes two
            // lower-case hex digits plus a space, so {0x0A, 0xFF} gives "0a ff " with a trailing
            // space.
            if ((b[i] & 0xFF) > 0x0F) {
                sb.append(Integer.toHexString(b[i] & 0xFF) + " ");
            } else {
                sb.append("0" + Integer.toHexString(b[i] & 0xFF) + " ");
            }
        }
        return sb.toString();
    }

    /**
     * 十进制数转16进制，不足byteCount字节时左补0
     * 小端字节序列输出
     *
     * @return 返回字节序列
     */
    public static int[] intToSmallHex(int i, int byteCount) {
        String hex = Integer.toHexString(i);
        // Pads to at least byteCount bytes. If i needs more bytes than that, the array grows with
        // it, and a negative i always gives 8 digits.
        while (byteCount * 2 - hex.length() > 0) {
            hex = "0" + hex;
        }
        int[] arr = new int[hex.length() / 2];

        for (int j = 0; j < arr.length; j++) {
            // Reads hex pairs from the right end, so the low byte comes first. For example, 0x1234
            // with byteCount 4 pads to "00001234" and gives {0x34, 0x12, 0x00, 0x00}.
            int index = arr.length * 2 - j * 2;
            arr[j] = Integer.valueOf(hex.substring(index - 2, index), 16);
        }

        return arr;
    }

    /**
     * 十进制数转16进制，不足byteCount字节时左补0
     * 小端字节序列输出
     */
    public static byte[] intToSmallBytes(int i, int byteCount) {
        String hex = Integer.toHexString(i);
        while (byteCount * 2 - hex.length() > 0) {
            hex = "0" + hex;
        }
        byte[] arr = new byte[hex.length() / 2];

        for (int j = 0; j < arr.length; j++) {
            int index = arr.length * 2 - j * 2;
            // The same walk as intToSmallHex, but stored as bytes, so a pair such as "FF" becomes
            // the signed byte -1.
            arr[j] = (byte) (Integer.valueOf(hex.substring(index - 2, index), 16) & 0xff);
        }

        return arr;
    }

    /**
     * 十进制数转二进制字符串，不足8位左补0
     */
    public static String decToBinary(int decInt) {
        String string = "";

        if (0 != decInt) {
            List<Integer> arr = new ArrayList<Integer>();
            int temp;

            // Collects bits low first, then reverses them and pads to 8. So 5 gives bits 1,0,1,
            // then "101", then "00000101". Values above 255 give more than 8 digits.
            while (0 != decInt) {
                temp = decInt % 2;
                decInt /= 2;
                arr.add(temp);
            }
            string = string + arr.get(arr.size() - 1);
            for (int i = arr.size() - 2; i >= 0; i--) {
                string = string + arr.get(i);
            }
            while (string.length() < 8) {
                string = "0" + string;
            }
        } else {
            string = "00000000";
        }

        return string;
    }

    /**
     * 2进制转10进制
     *
     */
    public static double binToDecimal(String text) {
        char[] charArr = text.toCharArray();
        List<Integer> arr = new ArrayList<Integer>();

        for (char c : charArr) {
            // Each char is parsed as a decimal digit, so a non-digit throws NumberFormatException.
            // Digits other than 1 add nothing below.
            arr.add(Integer.parseInt(c + ""));
        }
        double result = 0;
        int temp = arr.size() - 1;

        for (int i = 0; i < arr.size(); i++) {
            if (1 == arr.get(i)) {
                // Each 1 adds 2 to the power of its distance from the right end, so "101" gives 4
                // + 1 = 5.0.
                result += Math.pow(2, temp - i);
            }
        }
        return result;
    }

    /**
     * 一位16进制字节转10进制数
     */
    public static int byteToInt(byte b) {
        // The mask gives the unsigned value from 0 to 255, and the hex round trip returns that
        // same value. For example, (byte) 0xF0 gives 240.
        int i = b & 0xFF;
        String temp = Integer.toHexString(i);
        if (i <= 0x0F) {
            temp = "0" + Integer.toHexString(i);
        }

        return Integer.parseInt(temp, 16);
    }

    /**
     * 二位16进制字节转10进制数
     */
    public static int byteToInt(byte b1, byte b2) {

        String temp1 = "", temp2 = "";

        // b1 is the high byte, so 0x01, 0x02 gives "0102", which is 258.
        int i = b1 & 0xFF;
        temp1 = Integer.toHexString(i);

        if (i <= 0x0F) {
            temp1 = "0" + Integer.toHexString(i);
        }

        i = b2 & 0xFF;
        temp2 = Integer.toHexString(i);
        if (i <= 0x0F) {
            temp2 = "0" + Integer.toHexString(i);
        }

        return Integer.parseInt(temp1 + temp2, 16);
    }
    /**
     * 大端序 16进制字节转10进制数
     */
    public static long byteToLong(byte[] bytes) {

        String temp1 = "";
        for(int i=0;i<bytes.length;i++){
            // Each byte adds two hex digits with the first byte highest, so {0x01, 0x00} gives
            // 256. An empty array, more than 8 bytes, or 8 bytes starting at 0x80 or above make
            // parseLong throw NumberFormatException.
            int value = bytes[i] & 0xFF;
            if(value > 0x0F){
                temp1 +=  Integer.toHexString(value);
            }else {
                temp1 += "0"+Integer.toHexString(value);
            }
        }

        return Long.parseLong(temp1, 16);
    }
    /**
     * 四位16进制字节转10进制数
     */
    public static int byteToInt(byte b1, byte b2, byte b3, byte b4) {
        String temp1 = "", temp2 = "", temp3 = "", temp4 = "";

        // b1 is the most significant byte. When b1 is 0x80 or above, the 8 digits exceed
        // Integer.MAX_VALUE and parseInt throws NumberFormatException.
        int i = b1 & 0xFF;
        temp1 = Integer.toHexString(i);


        if (i <= 0x0F) {
            temp1 = "0" + Integer.toHexString(i);
        }

        i = b2 & 0xFF;
        temp2 = Integer.toHexString(i);
        if (i <= 0x0F) {
            temp2 = "0" + Integer.toHexString(i);
        }

        i = b3 & 0xFF;
        temp3 = Integer.toHexString(i);
        if (i <= 0x0F) {
            temp3 = "0" + Integer.toHexString(i);
        }

        i = b4 & 0xFF;
        temp4 = Integer.toHexString(i);
        if (i <= 0x0F) {
            temp4 = "0" + Integer.toHexString(i);
        }

        return Integer.parseInt(temp1 + temp2 + temp3 + temp4, 16);

    }

    /**
     * 四位16进制字节转10进制数
     */
    public static long byteToLong(byte b1, byte b2, byte b3, byte b4) {
        String temp1 = "", temp2 = "", temp3 = "", temp4 = "";

        // The same as the four-byte int version but parsed as a long, so it covers 0 to 4294967295
        // without overflow.
        int i = b1 & 0xFF;
        temp1 = Integer.toHexString(i);

        if (i <= 0x0F) {
            temp1 = "0" + Integer.toHexString(i);
        }

        i = b2 & 0xFF;
        temp2 = Integer.toHexString(i);
        if (i <= 0x0F) {
            temp2 = "0" + Integer.toHexString(i);
        }

        i = b3 & 0xFF;
        temp3 = Integer.toHexString(i);
        if (i <= 0x0F) {
            temp3 = "0" + Integer.toHexString(i);
        }

        i = b4 & 0xFF;
        temp4 = Integer.toHexString(i);
        if (i <= 0x0F) {
            temp4 = "0" + Integer.toHexString(i);
        }

        return Long.parseLong(temp1 + temp2 + temp3 + temp4, 16);

    }

    public static byte[] hexString2Bytes(String hexString) {
        // Null, empty or odd-length input returns null instead of an array.
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        if (hexString.length() % 2 != 0) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int len = hexString.length() / 2;
        byte[] bytes = new byte[len];
        char[] hexChars = hexString.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            // The first char of each pair is shifted into the high nibble, so "1a2B" becomes
            // "1A2B" and gives {0x1A, 0x2B}.
            bytes[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return bytes;
    }

    private static byte charToByte(char c) {
        // The char's position in the upper-case digit string is its value, which is why
        // hexString2Bytes upper-cases first.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * 通用数据包（有数据）
     *
     * @param data    数据区域
     * @param address 地址
     * @param order   命令
     */
    public static byte[] generalPackage(byte[] data, String address, String order) throws UnsupportedEncodingException {
        // The frame is 13 + n bytes. It holds 0xFD 0xFD, 6 address bytes, 1 command byte, 2 length
        // bytes, the data, an XOR checksum and a 0x0D end byte.
        byte[] result = new byte[13 + data.length];
        result[0] = (byte) 0xFD;
        result[1] = (byte) 0xFD;
        // This log shows the address pairs as the bytes the frame carries.
        Log.d("=============", "generalPackage: " + address + "|||||"
                + hexString2Bytes(address.substring(0, 2))[0] + "|"
                + (byte) (0xff & Integer.valueOf(address.substring(2, 4), 16)) + "|"
                + (byte) (0xff & Integer.valueOf(address.substring(4, 6), 16)) + "|"
                + (byte) (0xff & Integer.valueOf(address.substring(6, 8), 16)) + "|"
                + (byte) (0xff & Integer.valueOf(address.substring(8, 10), 16)) + "|"
                + (byte) (0xff & Integer.valueOf(address.substring(10, 12), 16)));
        // The address must hold at least 12 hex chars, and each pair becomes one byte.
        result[2] = hexString2Bytes(address.substring(0, 2))[0];
        result[3] = hexString2Bytes(address.substring(2, 4))[0];
        result[4] = hexString2Bytes(address.substring(4, 6))[0];
        result[5] = hexString2Bytes(address.substring(6, 8))[0];
        result[6] = hexString2Bytes(address.substring(8, 10))[0];
        result[7] = hexString2Bytes(address.substring(10, 12))[0];
        // Only the first byte of order is used. order must be a non-empty, even-length hex string,
        // because null from hexString2Bytes would throw NullPointerException here.
        result[8] = hexString2Bytes(order)[0];
        result[9] = (byte) 0x00;
        // Stores only the low 8 bits of the length and leaves the high length byte at 0, so it
        // fits data of up to 255 bytes.
        result[10] = (byte) (data.length & 0xff);
        for (int i = 0; i < data.length; i++) {
            result[11 + i] = data[i];
        }
        // The checksum XORs every byte before its own slot, from the header through the last data
        // byte.
        result[result.length - 2] = getXorValue(result, 0, result.length - 2);
        result[result.length - 1] = (byte) 0x0D;
        Log.d("=============", "generalPackage: " + toHexString(result));
        return result;
    }

    /**
     * 通用数据包（有数据，两字节长度）
     *
     * @param data    数据区域
     * @param address 地址
     * @param order   命令
     */
    public static byte[] generalPackage2(byte[] data, String address, String order) throws UnsupportedEncodingException {
        byte[] result = new byte[13 + data.length];
        result[0] = (byte) 0xFD;
        result[1] = (byte) 0xFD;
        // Logs the address pairs the same way as generalPackage.
        Log.d("=============", "generalPackage: " + address + "|||||"
                + hexString2Bytes(address.substring(0, 2))[0] + "|"
                + (byte) (0xff & Integer.valueOf(address.substring(2, 4), 16)) + "|"
                + (byte) (0xff & Integer.valueOf(address.substring(4, 6), 16)) + "|"
                + (byte) (0xff & Integer.valueOf(address.substring(6, 8), 16)) + "|"
                + (byte) (0xff & Integer.valueOf(address.substring(8, 10), 16)) + "|"
                + (byte) (0xff & Integer.valueOf(address.substring(10, 12), 16)));
        result[2] = hexString2Bytes(address.substring(0, 2))[0];
        result[3] = hexString2Bytes(address.substring(2, 4))[0];
        result[4] = hexString2Bytes(address.substring(4, 6))[0];
        result[5] = hexString2Bytes(address.substring(6, 8))[0];
        result[6] = hexString2Bytes(address.substring(8, 10))[0];
        result[7] = hexString2Bytes(address.substring(10, 12))[0];
        result[8] = hexString2Bytes(order)[0];
        // The length goes in as two big-endian bytes, so 300 bytes gives 0x01 then 0x2C.
        result[9] =(byte) (data.length/256 & 0xff);
        result[10] =(byte) (data.length%256 & 0xff);
        for (int i = 0; i < data.length; i++) {
            result[11 + i] = data[i];
        }
        result[result.length - 2] = getXorValue(result, 0, result.length - 2);
        result[result.length - 1] = (byte) 0x0D;
        Log.d("=============", "generalPackage: " + toHexString(result));
        return result;
    }


    /**
     * 字符串转16进制
     */
    public static String str2HexStr(String value) {

        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        // getBytes uses the platform default charset. Each byte then becomes two upper-case hex
        // digits separated by spaces, so "AB" gives "41 42".
        byte[] bs = value.getBytes();
        int bit;

        for (int i = 0; i < bs.length; i++) {
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(chars[bit]);
            bit = bs[i] & 0x0f;
            sb.append(chars[bit]);
            sb.append(' ');
        }
        return sb.toString().trim();
    }

    private static byte getXorValue(byte[] bytes, int start, int size) {
        // XORs bytes[start] through bytes[start + size - 1]. A size of 1 or less returns
        // bytes[start] alone, and 0xFD ^ 0xFD gives 0.
        int xorResult = bytes[start] & 0xFF;
        for (int i = 1; i < size; i++) {
            xorResult ^= (bytes[start + i] & 0xFF);
        }

        xorResult = xorResult & 0xFF;
        return (byte) xorResult;
    }
}
