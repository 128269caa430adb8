/*
 * Mutable holder for seven int values; each getter and setter reads or writes its field unchanged
 * with no checks, and a field that is never set reads as 0.
 */
package com.galravio.bysk.bean;

/**
 * ADAS安装参数, 字段名与getAdasParam/setAdasParam的参数名相同
 */
public class AdasParam {

    private int centerX;
    private int centerY;
    private int cameraInstallHeight;
    private int cameraToBumperDistance;
    private int cameraToLeftWheelDistance;
    private int cameraToRightWheelDistance;
    private int cameraToAxleDistance;

    public int getCenterX() {
        return centerX;
    }

    public void setCenterX(int centerX) {
        this.centerX = centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    public void setCenterY(int centerY) {
        this.centerY = centerY;
    }

    public int getCameraInstallHeight() {
        return cameraInstallHeight;
    }

    public void setCameraInstallHeight(int cameraInstallHeight) {
        this.cameraInstallHeight = cameraInstallHeight;
    }

    public int getCameraToBumperDistance() {
        return cameraToBumperDistance;
    }

    public void setCameraToBumperDistance(int cameraToBumperDistance) {
        this.cameraToBumperDistance = cameraToBumperDistance;
    }

    public int getCameraToLeftWheelDistance() {
        return cameraToLeftWheelDistance;
    }

    public void setCameraToLeftWheelDistance(int cameraToLeftWheelDistance) {
        this.cameraToLeftWheelDistance = cameraToLeftWheelDistance;
    }

    public int getCameraToRightWheelDistance() {
        return cameraToRightWheelDistance;
    }

    public void setCameraToRightWheelDistance(int cameraToRightWheelDistance) {
        this.cameraToRightWheelDistance = cameraToRightWheelDistance;
    }

    public int getCameraToAxleDistance() {
        return cameraToAxleDistance;
    }

    public void setCameraToAxleDistance(int cameraToAxleDistance) {
        this.cameraToAxleDistance = cameraToAxleDistance;
    }
}
