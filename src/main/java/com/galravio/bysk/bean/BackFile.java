/*
 * Holds a recorded-file query reply: session, counts, status and info strings, plus a list of
 * per-file records. Each record gives channel, time range, size, name and alarm sign, and can be
 * copied on its own.
 */
package com.galravio.bysk.bean;

import java.util.List;

public class BackFile {


    public String session;
    public String records;
    public String recordFileSize;
    public String status;
    public String info;
    public List<ListFile> listFile;

    /**
     * Non-static inner class, so every record keeps a reference to its enclosing BackFile, which
     * clone copies as well.
     */
    public class ListFile implements Cloneable {
        public int datatype;

        public int codetype;

        public int storgetype;
        public int channel;
        public long begintime;

        public long endtime;
        public long filesize;
        public String fileName;
        public String device;
        public int alarmSign;

        @Override
        public Object clone() {
            // Shallow copy of all fields; the class implements Cloneable, so the catch is not
            // reached in practice, and null would be returned if it were.
            Object o = null;
            try {
                o = super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return o;
        }


    }


}
