package com.galravio.bysk.bean;

import java.io.Serializable;

/**
 * 登录用户, 由H5的LoginUser经Gson生成; Serializable以便放入Intent("userInfo")
 */
public class User implements Serializable {

    //用户名
    public String name;
    //令牌
    public String sid;
}
