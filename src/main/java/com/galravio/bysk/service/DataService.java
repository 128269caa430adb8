/*
 * Bound service that holds one SocketTCP connection to the data server. It builds each request as
 * a "/v3/..." path with a query string, sends it as bytes, and hands every text reply to the
 * callBack given to start. start must run first: it stores both callbacks and creates the socket,
 * whose events arrive through handler. Most request methods tag their request with a fresh UUID
 * session and record its type in typeMap, so a reply carrying that session can be matched to what
 * was asked. isRegist and isConnect track the link, and both are cleared when the socket reports a
 * receive failure.
 */
package com.galravio.bysk.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.galravio.bysk.app.IContants;
import com.galravio.bysk.bean.AdasParam;
import com.galravio.bysk.bean.BackFile;
import com.galravio.bysk.bean.Search;
import com.galravio.bysk.bean.User;
import com.galravio.bysk.bean.Vehicle;
import com.galravio.bysk.interfas.OnDataCallBack;
import com.galravio.bysk.socket.SocketTCP;
import com.galravio.bysk.utils.CommonUtil;
import com.galravio.bysk.utils.FormatUtil;
import com.galravio.bysk.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 服务器交互服务
 */

public class DataService extends Service {


    private static final String TAG = "DataService";
    /**
     * 实时音视频打开。
     */
    public static final int REQUEST_TYPE_REAL_TIME_VIDEO_OPEN = 1;
    /**
     * 实时音视频控制。
     */
    public static final int REQUEST_TYPE_REAL_TIME_VIDEO_CTRL = 2;
    /**
     * 用户注册
     */
    public static final int REQUEST_TYPE_REGISTER = 3;
    /**
     * 历史视频查询
     */
    public static final int REQUEST_TYPE_BACK_FILE_SEARCH = 4;
    /**
     * 历史视频打开
     */
    public static final int REQUEST_TYPE_BACK_FILE_OPEN = 5;
    /**
     * 心跳
     */
    public static final int REQUEST_TYPE_HEARTBEAT = 6;
    /**
     * 音频实时对讲
     */
    public static final int REQUEST_TYPE_REAL_TIME_TALK_BACK = 7;
    /**
     * 获取ADAS参数
     */
    public static final int REQUEST_TYPE_ADAS_PARAM = 8;
    /**
     * 设置ADAS参数
     */
    public static final int SET_TYPE_ADAS_PARAM = 9;
    /**
     * Returned from onBind; clients cast it to DataBinder and call getService to reach this
     * instance directly.
     */
    public Binder iBinder = new DataBinder();
    private SocketTCP socketTCP;
    /**
     * 拆包时临时的byte
     */
    private byte[] tempData;
    /**
     * onDisconnect is called with an empty string on connect failure and on receive failure, while
     * callBack receives each reply string; both are set by start.
     */
    private OnDataCallBack onDisconnect, callBack;
    /**
     * 是否注册
     */
    public boolean isRegist = false;
    /**
     * 是否连接
     */
    public boolean isConnect = false;

    /**
     * 发送任务类型map（key：session，type：任务类型）
     */
    public Map<String,Integer> typeMap = new HashMap<>();
    /**
     * SocketTCP posts its events here: msg.what selects the event, and for received data msg.obj
     * carries the raw bytes.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case SocketTCP.CREATE_SUCCESS:
                    //连接成功
                    isConnect = true;
                    LogUtil.i("连接成功");
                    break;
                case SocketTCP.CREATE_FAIL:
                    //连接失败
                    LogUtil.i("连接失败");
                    onDisconnect.onData("");
                    break;
                case SocketTCP.RECEIVE_DONE:
                    //接收到数据
                    try {
                        // The bytes are decoded with the platform default charset, and any
                        // exception while splitting is only printed, so a bad reply does not stop
                        // the handler.
                        byte[] data = (byte[]) msg.obj;
                        splitString(new String(data));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                // Clearing isRegist here makes the next register call send a new register request.
                case SocketTCP.RECEIVE_FAIL:
                    //连接已断开
                    isRegist = false;
                    isConnect = false;
                    LogUtil.e("连接已断开!");
                    onDisconnect.onData("");
                    break;
                // This ends the whole process, not only the service.
                case 1000:
                    //服务器退出
                    System.exit(0);
                    break;
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    public class DataBinder extends Binder {

        public DataService getService() {
            return DataService.this;
        }
    }

    /**
     * Must be called before any request method, because every sender uses the socketTCP created
     * here. Calling it again replaces both callbacks and creates another SocketTCP for
     * IContants.ADDRESS and DATA_PORT joined by a colon.
     */
    public void start(OnDataCallBack callBack,OnDataCallBack onDisconnect) {
        this.callBack = callBack;
        this.onDisconnect = onDisconnect;
        socketTCP = new SocketTCP(IContants.ADDRESS + ":" + IContants.DATA_PORT, handler);
    }

    /**
     * 日志中隐藏令牌
     */
    private static String maskToken(String data, String token) {
        // Every occurrence of the token is replaced. For example, "token=abc&userkey=abc" with
        // token "abc" becomes "token=***&userkey=***". A null or empty token leaves the text as it
        // is.
        if (TextUtils.isEmpty(token)) {
            return data;
        }
        return data.replace(token, "***");
    }

    /**
     * 拆包
     * @param data
     */
    private void splitByte(byte[] data) {
        // A frame is two 0xFD header bytes, header bytes up to index 8, a payload length at
        // indices 9 and 10, the payload from index 11, and two trailing bytes, so its full size is
        // payload length + 13, the same layout generalPackage writes. Bytes left over in tempData
        // from an earlier call are put in front of the new data before parsing.
        if (callBack == null)
            return;
        byte[] temp;
        if (tempData != null) {
            //含有上次遗留的包
            temp = new byte[tempData.length + data.length];
            System.arraycopy(tempData, 0, temp, 0, tempData.length);
            System.arraycopy(data, 0, temp, tempData.length, data.length);
        } else {
            //重复组包用到temp，若直接操作data会覆盖原始数据，假如一次传来四个包，
            // 正常输出为：1、2、3、4，由于直接操作data，组包顺序会乱为：1、2、1、2、3。
            temp = new byte[data.length];
            System.arraycopy(data, 0, temp, 0, data.length);
        }
        // tempData is cleared here and refilled only by a branch that leaves bytes over, so an
        // exactly complete frame leaves nothing behind.
        tempData = null;
        //包头鉴定，从下标9（标识len1）和下标10（标识len2）获取真实数据长度
        if ((temp[0] & 0xff) == 253 && (temp[1] & 0xff) == 253 && temp.length > 10) {
            // Example: a 5-byte payload gives realLength 18. With 30 bytes buffered, bytes 0-17
            // form one frame and bytes 18-29 stay in tempData for the next call, so at most one
            // frame is delivered per call.
            int dataLen = FormatUtil.byteToInt(temp[9], temp[10]);
            //当前包的真实长度
            int realLength = dataLen + 13;
            byte[] one = null;
            // Too few bytes for the whole frame: everything is kept until more data arrives.
            if (realLength > temp.length) {
                //包不完整，重新保存进临时
                tempData = new byte[temp.length];
                System.arraycopy(temp, 0, tempData, 0, temp.length);
            } else if (realLength < temp.length) {
                //有粘包，剩余部分保存进临时
                one = new byte[realLength];
                tempData = new byte[temp.length - realLength];
                System.arraycopy(temp, 0, one, 0, realLength);
                System.arraycopy(temp, realLength, tempData, 0, temp.length - realLength);
            } else if (realLength == temp.length) {
                //很完整
                one = new byte[temp.length];
                System.arraycopy(temp, 0, one, 0, temp.length);
            }
            if (one != null) {
                byte[] realData = new byte[dataLen];
                // The payload is copied from index 11, past the 11-byte header, and decoded with
                // the platform default charset before it goes to callBack.
                System.arraycopy(one, 11, realData, 0, dataLen);
                String strData = new String(realData);
                Log.i(TAG, "发送数据: " + strData);
                callBack.onData(strData);
            }
        } else {
            //是残包
            tempData = new byte[temp.length];
            // Data that does not start with the two header bytes, or is 10 bytes or shorter, is
            // kept whole and joined with the next chunk.
            System.arraycopy(temp, 0, tempData, 0, temp.length);
        }
    }

    /**
     * 拆分粘连的json
     * @param data
     */
    private void splitString(String data) {
        if (callBack == null)
            return;
        // Replies that arrive glued together as "}{" are split apart; text without that sequence
        // goes to callBack unchanged as one reply.
        if (!data.contains("}{")){
            callBack.onData(data);
            return;
        }

        // Splitting removes the braces at each joint, so they are put back by position. For
        // "{a}{b}{c}" the parts are "{a", "b" and "c}", rebuilt as "{a}", "{b}" and "{c}". The
        // first part gets only a closing brace, the last part only an opening one, and middle
        // parts get both.
        String[] datas = data.split("\\}\\{");
        for (int i = 0;i < datas.length;i++){
            String string = datas[i];
            String json = "";
            if (i == 0){
                json = string + "}";
            }else if (i == datas.length - 1){
                json = "{" + string;
            }else {
                json = "{" + string + "}";
            }
            Log.i(TAG, "splitString: " + json);
            // Pieces go to callBack in the order they arrived.
            callBack.onData(json);
        }

    }

    /**
     * 打开实时音视频
     *
     * @param user 用户
     * @param vehicle 车辆信息
     * @param realChannel 实时的通道号
     */
    public void openVideo(User user,Vehicle vehicle, int realChannel,String[] mChannels) {
        if (!isRegist){
            register(user);
        }
        int datatype = 1;
        int codetype = 1;
        // Any non-zero realChannel becomes 4, so channel is 4 when realChannel is 0 and 8
        // otherwise.
        if (realChannel != 0){
            realChannel = 4;
        }
        int channel = 4 + realChannel;
        realMediaReq(user,vehicle,channel,datatype,codetype);
    }

    /**
     * 切换实时音视频
     *
     * @param user 用户
     * @param vehicle 车辆信息
     * @param realChannel 实时的通道号
     * @param channels 所有通道
     */
    public void switchVideo(User user, Vehicle vehicle, int realChannel, String[] channels) {
        // One request is sent per entry in channels, numbered from realChannel + 1. With three
        // channels, a realChannel of 0 asks for channels 1, 2 and 3, and any non-zero value asks
        // for 5, 6 and 7.
        if (realChannel != 0){
            realChannel = 4;
        }
        for (int i = 0;i < channels.length;i++){
            realMediaReq(user,vehicle,realChannel + i + 1,1,1);
        }
    }


    /**
     * 实时音视频发送
     *
     * @param user     用户
     * @param vehicle  车辆
     * @param channel  选择通道
     * @param datatype 0:音视频数据 1:音频 2:视频
     * @param codetype 0:原始流 1:转封装
     */
    public void realMediaReq(User user, Vehicle vehicle, int channel, int datatype, int codetype) {
        // register returns at once when isRegist is true, so calling it before each request sends
        // the register message only while not registered.
        register(user);
        //使用什么协议0:音视频协议；1:平台协议；2:苏标协议
        int protocolType = 1;
        // The protocol type changes from 1 to 2 only when vehicle.type equals "GA系列" exactly; a
        // null type keeps 1.
        if ("GA系列".equals(vehicle.type)) {
            protocolType = 2;
        }
        // Each request gets a new session UUID, stored in typeMap with the request type.
        String session = UUID.randomUUID().toString();
        //记录发送类型
        typeMap.put(session,REQUEST_TYPE_REAL_TIME_VIDEO_OPEN);
        // The query ends with ";" and is sent as UTF-8 bytes; values are joined as they are,
        // without any encoding.
        String sentData = "/v3/realMediaReq.do?" +
                "device=" + vehicle.terminalNo +
                "&channel=" + channel +
                "&datatype=" + 0 +
                "&codetype=" + codetype +
                "&clientType=" + 2 +
                "&token=" + user.sid +
                "&session=" + session +
                "&username=" + user.name +
                "&SpecialSign=" + vehicle.SpecialSign +
                "&protocolType=" + protocolType + ";";
        LogUtil.i("发送数据:" + maskToken(sentData, user.sid));
        try {
            socketTCP.sendMsg(sentData.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册
     *
     * @param user 用户
     */
    public void register(User user) {
        // Nothing is sent while isRegist is true.
        if (isRegist) {
            //已经注册了
            return;
        }

        String session = UUID.randomUUID().toString();
        //记录发送类型
        typeMap.put(session,REQUEST_TYPE_REGISTER);
        //注册数据
        String registerData = "/v3/register.do?" +
                "token=" + user.sid +
                "&clientType=" + 2 +
                "&session=" + session +
                "&username=" + user.name +
                "&userkey=" + user.sid + ";";
        // The user's sid goes out as both token and userkey; the masked log call below hides both
        // copies.
        socketTCP.sendMsg(registerData.getBytes(StandardCharsets.UTF_8));
        LogUtil.i("register", maskToken(registerData, user.sid));
    }

    /**
     * 实时控制
     *
     * @param vehicle  车辆信息
     * @param command  控制代码 0:关闭音视频; 1:切换码流(对应控制指令字段2); 2:暂停继续; 3:关闭音频; 4:关闭视频; 5:切换码流(对应控制指令字段5)
     * @param session  会话标识（内部重新生成）
     * @param user     用户
     * @param codetype 码流类型
     * @param channel  通道号
     */
    public void realMediaCtrl(Vehicle vehicle, int command, String session, User user, int codetype, int channel) {
        // The caller's session is replaced by a fresh UUID, and that new one is what typeMap
        // records and what is sent.
        session = UUID.randomUUID().toString();
        //记录发送类型
        typeMap.put(session,REQUEST_TYPE_REAL_TIME_VIDEO_CTRL);
        //使用什么协议0:音视频协议；1:平台协议；2:苏标协议
        int protocolType = 1;
        if ("GA系列".equals(vehicle.type)) {
            protocolType = 2;
        }
        String sendData = "/v3/realMediaCtrl.do?device=" + vehicle.terminalNo +
                "&protocolType=" + protocolType +
                "&channel=" + channel +
                "&ctrlcmd=" + command +
                "&datatype=" + 0 +
                "&codetype=" + codetype +
                "&clientType=" + 2 +
                "&token=" + user.sid +
                "&session=" + session +
                "&username=" + user.name + ";";
        LogUtil.i("发送数据:" + maskToken(sendData, user.sid));
        try {
            socketTCP.sendMsg(sendData.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /*
    历史视频接口
        1、历史视频查询
        2、历史视频文件播放
        3、历史视频文件控制
     */

    /**
     * 历史视频查询
     *
     * @param search  查询条件dto
     * @param vehicle 车辆
     */
    public void videoFileSearch(Search search, Vehicle vehicle, User user) {
        register(user);
        String session = UUID.randomUUID().toString();
        //记录发送类型
        typeMap.put(session,REQUEST_TYPE_BACK_FILE_SEARCH);
        Date date = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
//        /v3/devRecordQuery.do?device=设备标识&channel=通道号&begintime=开始时间&endtime=结束时间
//        &alarmSign=报警标志&datatype=录像类型&codetype=码流类型&storgetype=存储器类型
//        &clientType=客户端类型&token=令牌串&session=会话标识&output=返回格式json或xml
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("device", vehicle.terminalNo);
        dataMap.put("channel", search.ChannelSelection);
        try {
            // The date and time are joined with a space, parsed as "yyyy-MM-dd HH:mm" in the
            // device's default time zone, and divided by 1000 to give seconds. If either one fails
            // to parse, neither begintime nor endtime goes into the map, and the query is sent
            // without them.
            long begintime = dateFormat.parse(search.time + " " + search.startTime).getTime() / 1000;
            long endtime = dateFormat.parse(search.time + " " + search.endTime).getTime() / 1000;
            dataMap.put("begintime", begintime);
            dataMap.put("endtime", endtime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        dataMap.put("alarmSign", 0);
        dataMap.put("datatype", 0);
        dataMap.put("codetype", 1);
        dataMap.put("storgetype", 0);
        dataMap.put("clientType", 2);
        dataMap.put("token", user.sid);
        dataMap.put("session", session);
        if ("GA系列".equals(vehicle.type)) {
            dataMap.put("protocolType", 2);
        } else {
            dataMap.put("protocolType", 1);
        }
        dataMap.put("username", user.name);
        // The query suffix comes from CommonUtil.getParams applied to the map; a HashMap gives no
        // fixed parameter order.
        String sendData = "/v3/devRecordQuery.do" + CommonUtil.getParams(dataMap);
        LogUtil.i("发送数据:" + maskToken(sendData, user.sid));
        try {
            socketTCP.sendMsg(sendData.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 历史视频播放
     *
     * @param listFile 查询到的播放源
     * @param vehicle  车辆
     */
    public void videoFile(BackFile.ListFile listFile, Vehicle vehicle, User user) {
        register(user);
        String session = UUID.randomUUID().toString();
        //记录发送类型
        typeMap.put(session,REQUEST_TYPE_BACK_FILE_OPEN);
        Date date = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("device", vehicle.terminalNo);
        dataMap.put("channel", listFile.channel);
        // The list entry's times are divided by 1000 with integer division; devRecCtrl does the
        // same for seekpos.
        dataMap.put("begintime", listFile.begintime / 1000);
        dataMap.put("endtime", listFile.endtime / 1000);
        // datatype is 0 for any vehicle type containing "GB" and 4 for all others; unlike the
        // equals tests, this call needs vehicle.type to be non-null.
        if (vehicle.type.contains("GB")) {
            dataMap.put("datatype", 0);
        } else {
            dataMap.put("datatype", 4);
        }
        dataMap.put("codetype", 1);
        dataMap.put("storgetype", 0);
        dataMap.put("clientType", 2);
        dataMap.put("token", user.sid);
        dataMap.put("session", session);
        dataMap.put("playspeed", 0);
        dataMap.put("SpecialSign", vehicle.SpecialSign);
        dataMap.put("username", user.name);
        // Only the "GA系列" type also sends the file name as startoff.
        if ("GA系列".equals(vehicle.type)) {
            dataMap.put("protocolType", 2);
            dataMap.put("startoff", listFile.fileName);
        } else {
            dataMap.put("protocolType", 1);
        }
        String sendData = "/v3/devRecReq.do" + CommonUtil.getParams(dataMap);
        LogUtil.i("发送数据:" + maskToken(sendData, user.sid));
        try {
            socketTCP.sendMsg(sendData.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 历史视频控制
     *
     * @param listFile 查询到的播放源
     * @param vehicle  车辆
     * @param ctrlCmd  控制指令字段 0:播放；1:暂停；2:停止；3:定位播放; 4:恢复播放;
     */
    public void devRecCtrl(BackFile.ListFile listFile, Vehicle vehicle, User user, int ctrlCmd) {
        register(user);
//        /v3/devRecCtrl.do?device=设备标识&channel=通道号&seekpos=定位播放时间戳值&ctrlcmd=控制指令字段(0:播放；1:暂停；2:停止；3:定位播放;4:恢复播放)
//        &playspeed=倍速(0:正常播放；1:0.25倍速；2:0.5倍速；3:2倍速；4:4倍速)&output= 返回格式json或xml&token=令牌串&session=会话标识&username=用户名
        Date date = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("device", vehicle.terminalNo);
        dataMap.put("channel", listFile.channel);
        dataMap.put("seekpos", listFile.begintime / 1000);
        dataMap.put("ctrlcmd", ctrlCmd);
        dataMap.put("playspeed", 0);
        dataMap.put("output", "json");
        dataMap.put("token", user.sid);
        // Here the session is a UUID object put straight into the map and is not recorded in
        // typeMap.
        dataMap.put("session", UUID.randomUUID());
        dataMap.put("username", user.name);
        if ("GA系列".equals(vehicle.type)) {
            dataMap.put("protocolType", 2);
        } else {
            dataMap.put("protocolType", 1);
        }
        String sendData = "/v3/devRecCtrl.do" + CommonUtil.getParams(dataMap);
        LogUtil.i("发送数据:" + maskToken(sendData, user.sid));
        try {
            socketTCP.sendMsg(sendData.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * 心跳
     *
     * @param user 用户信息
     * @param devChn 通道号(单选) 2|1,2,3 2-实时视频;1,2,3-历史视频多通道|单通道回放
     */
    public void cmdReqHeart(User user,String devChn) {
        // No heartbeat is sent until registered, and nothing is queued for later.
        if (!isRegist){
            return;
        }
        String session = UUID.randomUUID().toString();
        //记录发送类型
        typeMap.put(session,REQUEST_TYPE_HEARTBEAT);
//        /v3/cmdReqHeart.do?devChn=设备标识-通道号&token=令牌串&session=会话标识
        Map<String,Object> paramsMap = new HashMap<>();
        paramsMap.put("session",session);
        paramsMap.put("token",user.sid);
        // A null or empty devChn leaves the devChn parameter out entirely.
        if (!TextUtils.isEmpty(devChn))
            paramsMap.put("devChn",devChn);
        String sentData = "/v3/cmdReqHeart.do" + CommonUtil.getParams(paramsMap);
        LogUtil.i("发送数据:" + maskToken(sentData, user.sid));
        try {
            socketTCP.sendMsg(sentData.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /* 对讲实时音频发送
     *
     * @param user     用户
     * @param vehicle  车辆
     * @param datatype 0:音视频数据 1:音频 2:视频
     */
    public void realTalkBack(User user, Vehicle vehicle, int datatype) {
        // Talk-back uses channel 36, or channel 1 for "GA系列" vehicles, which also get protocol
        // type 2.
        int channel = 36;
        if ("GA系列".equals(vehicle.type)) {
            channel = 1;
        }
        String session = UUID.randomUUID().toString();
        //记录发送类型
        typeMap.put(session,REQUEST_TYPE_REAL_TIME_TALK_BACK);
        int protocolType = 1;
        if ("GA系列".equals(vehicle.type)) {
            channel = 1;
            protocolType = 2;
        }
        String sentData = "/v3/realMediaReq.do?" +
                "device=" + vehicle.terminalNo +
                "&channel=" + channel +
                "&datatype=" + datatype +
                "&codetype=1" +
                "&clientType=2" +
                "&token=" + user.sid +
                "&session=" + session +
                "&username=" + user.name +
                "&protocolType=" + protocolType;
        LogUtil.i("发送对讲数据:" + maskToken(sentData, user.sid));
        try {
            // Unlike the other requests, this one has no trailing ";" and is wrapped by
            // FormatUtil.generalPackage, with "0" put in front of the terminal number and "01"
            // passed along.
            byte[] packageData = FormatUtil.generalPackage(sentData.getBytes("utf-8"), "0" + vehicle.terminalNo, "01");
            socketTCP.sendMsg(packageData);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 实时对讲控制
     *
     * @param vehicle  车辆信息
     * @param command  控制代码 0:关闭音视频; 1:切换码流(对应控制指令字段2); 2:暂停继续; 3:关闭音频; 4:关闭视频; 5:切换码流(对应控制指令字段5)
     * @param session  openVideo返回结果中获取的
     * @param user     用户
     * @param datatype 作为码流类型发送
     */
    public void realTalkBackCtrl(Vehicle vehicle, int command, String session, User user, int datatype) {
        int channel = 36;
        if ("GA系列".equals(vehicle.type)) {
            channel = 1;
        }
        int protocolType = 1;
        if ("GA系列".equals(vehicle.type)) {
            channel = 1;
            protocolType = 2;
        }
        // The session is sent as given and is not recorded in typeMap; the datatype argument goes
        // out as codetype, while datatype itself is sent as 0.
        String sendData = "/v3/realMediaCtrl.do?" +
                "device=" + vehicle.terminalNo +
                "&channel=" + channel +
                "&protocolType=" + protocolType +
                "&ctrlcmd=" + command +
                "&datatype=" + 0 +
                "&codetype=" + datatype +
                "&clientType=" + 2 +
                "&token=" + user.sid +
                "&session=" + session +
                "&username=" + user.name + ";";
        LogUtil.i("发送数据:" + maskToken(sendData, user.sid));
        try {
            socketTCP.sendMsg(sendData.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取ADAS安装参数
     *
     * @param vehicle 车辆
     * @param user    用户
     */
    public void getAdasParam(Vehicle vehicle, int clientType, User user) {
        int protocolType = 1;
        if ("GA系列".equals(vehicle.type)) {
            protocolType = 2;
        }
        String session = UUID.randomUUID().toString();
        //记录发送类型
        typeMap.put(session,REQUEST_TYPE_ADAS_PARAM);
        // clientType comes from the caller here, whereas the video requests always send 2.
        String sendData = "/v3/getAdasParam.do?" +
                "device=" + vehicle.terminalNo +
                "&clientType=" + clientType +
                "&token=" + user.sid +
                "&session=" + session +
                "&protocolType=" + protocolType + ";";
        LogUtil.i("发送数据:" + maskToken(sendData, user.sid));
        try {
            socketTCP.sendMsg(sendData.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置ADAS安装参数
     *
     * @param vehicle 车辆
     * @param user    用户
     * @param adasParam    adas安装参数
     */
    public void setAdasParam(Vehicle vehicle, int clientType, User user,AdasParam adasParam) {
        int protocolType = 1;
        if ("GA系列".equals(vehicle.type)) {
            protocolType = 2;
        }
        String session = UUID.randomUUID().toString();
        //记录发送类型
        typeMap.put(session,SET_TYPE_ADAS_PARAM);
        // The seven installation values are read through AdasParam's getters and appended in this
        // fixed order, each in its string form.
        String sendData = "/v3/setAdasParam.do?" +
                "device=" + vehicle.terminalNo +
                "&clientType=" + clientType +
                "&protocolType=" + protocolType +
                "&session=" + session +
                "&token=" + user.sid +
                "&centerX=" + adasParam.getCenterX() +
                "&centerY=" + adasParam.getCenterY() +
                "&cameraInstallHeight=" + adasParam.getCameraInstallHeight() +
                "&cameraToBumperDistance=" + adasParam.getCameraToBumperDistance() +
                "&cameraToLeftWheelDistance=" + adasParam.getCameraToLeftWheelDistance() +
                "&cameraToRightWheelDistance=" + adasParam.getCameraToRightWheelDistance() +
                "&cameraToAxleDistance=" + adasParam.getCameraToAxleDistance() +
                ";";
        LogUtil.i("发送数据:" + maskToken(sendData, user.sid));
        try {
            socketTCP.sendMsg(sendData.getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * 组包
     *
     * @param device 设备号
     * @param str    组包内容
     * @return byte[] 可发送字节
     */
    public byte[] generalPackage(String device, String str) {
        //byte类型
        byte byteMsg[];
        // Returns null if the text cannot be encoded, so callers must check for null before
        // sending.
        try {
            byteMsg = str.getBytes("utf-8");
        } catch (Exception e) {
            return null;
        }
        //总长度，除外内容的长度
        int totalLen = 13;
        // The frame is 13 bytes longer than the payload: 2 header bytes, the device bytes from
        // index 2 up to the version byte at 8, 2 length bytes at 9-10, and 2 tail bytes. splitByte
        // relies on the same 13.
        byte[] packet = new byte[totalLen + byteMsg.length];
        byte[] bcd;
        int index = 0;

        //包头
        packet[index++] = (byte) 0xFD;
        packet[index++] = (byte) 0xFD;

        //设备标志
        bcd = string2Bcd(device);
        // The BCD device number is copied from index 2; a 12-digit number gives 6 bytes and fills
        // indices 2-7 exactly.
        System.arraycopy(bcd, 0, packet, 2, bcd.length);

        //版本号
        packet[8] = 0x01;

        //长度。高位
        byte a = (byte) (byteMsg.length / 256);
        // The length is stored high byte first: a 300-byte payload gives 1 at index 9 and 44 at
        // index 10, so only lengths up to 65535 fit.
        packet[9] = a;

        //长度。低位。
        a = (byte) (byteMsg.length % 256);
        packet[10] = a;

        // The payload starts at index 11, right after the length bytes.
        System.arraycopy(byteMsg, 0, packet, 11, byteMsg.length);

        //补包尾
        packet[packet.length - 2] = 0x00;
        packet[packet.length - 1] = 0x0d;

        return packet;
    }

    /**
     * Packs two hex digits per byte, high digit first: "123" is padded to "0123" and becomes
     * {0x01, 0x23}, so the result has (length + 1) / 2 bytes.
     */
    public byte[] string2Bcd(String str) {
        // 奇数，前补零
        if ((str.length() & 0x1) == 1) {
            str = "0" + str;
        }
        byte[] ret = new byte[str.length() / 2];
        byte[] bs = str.getBytes();
        for (int i = 0; i < ret.length; i++) {
            byte high = ascII2Bcd(bs[2 * i]);
            byte low = ascII2Bcd(bs[2 * i + 1]);
            ret[i] = (byte) ((high << 4) | low);
        }
        return ret;
    }

    // ASC码转BCD码
    private byte ascII2Bcd(byte asc) {
        // Maps '0'-'9' to 0-9 and 'A'-'F' or 'a'-'f' to 10-15, so 'B' and 'b' both give 11; any
        // other character simply has 48 subtracted.
        if ((asc >= '0') && (asc <= '9'))
            return (byte) (asc - '0');
        else if ((asc >= 'A') && (asc <= 'F'))
            return (byte) (asc - 'A' + 10);
        else if ((asc >= 'a') && (asc <= 'f'))
            return (byte) (asc - 'a' + 10);
        else
            return (byte) (asc - 48);
    }
    public void test(User user, Vehicle vehicle, int channel, int datatype) {
    }
}
