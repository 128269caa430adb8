package com.galravio.bysk.bean;

import java.util.List;

/**
 * 用户权限, 由H5 UserPermissions的{"permissions":[...]}经Gson生成
 */
public class Permissions {

    private List<String> permissions;

    //权限码列表, 如 M02SM01F01
    public List<String> getPermissions() {
        // null when the JSON has no permissions field.
        return permissions;
    }
}
