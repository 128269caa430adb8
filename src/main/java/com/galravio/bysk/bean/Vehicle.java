/*
 * Serializable record of one vehicle's plate, id, terminal, group, state and token, filled from
 * page JSON by JsApi.
 */
package com.galravio.bysk.bean;

import java.io.Serializable;

public class Vehicle implements Serializable {

    public String plate;
    public int vid;
    public String type;
    public String terminalNo;
    public int groupId;
    public int state;
    public int ACC;
    public String cameraLine;
    public String SpecialSign;
    public String token;

}
