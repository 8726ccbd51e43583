/*
 * Serializable snapshot of a user's profile that can travel in an Intent extra. fromJson builds it
 * from the server's fields, and the getters return each field unchanged.
 */
package com.sydelix.lcm.store.dena.cn.settings;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * 用户信息。AccountInfoActivity 从 /cn/user/info 的结果构建，设置页面把服务器返回的 userInfo 放进
 * "userInfo" extra 交回账户页面。
 */
public class UserInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private long userId;
    private String nickname;
    private String phoneNo;
    private String email;
    /**
     * bit0: 已设置密码
     */
    private int level;
    /**
     * 安全等级 1~4
     */
    private int levelType;

    public UserInfo(long userId, String nickname, String phoneNo, String email, int level,
                    int levelType) {
        this.userId = userId;
        this.nickname = nickname;
        this.phoneNo = phoneNo;
        this.email = email;
        this.level = level;
        this.levelType = levelType;
    }

    /**
     * 解析与 /cn/user/info 相同的字段；null 时返回 null。
     */
    public static UserInfo fromJson(JSONObject jo) {
        if (jo == null) {
            return null;
        }
        // The JSON key is nickName, with a capital N, and is stored in nickname. By org.json's opt
        // methods, missing numbers read as 0 and missing strings as empty strings.
        return new UserInfo(jo.optLong("userId"), jo.optString("nickName"),
                jo.optString("phoneNo"), jo.optString("email"), jo.optInt("level"),
                jo.optInt("levelType"));
    }

    public long getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public String getEmail() {
        return email;
    }

    public int getLevel() {
        return level;
    }

    public int getLevelType() {
        return levelType;
    }

    @Override
    public String toString() {
        return "{userId:" + userId + ", nickname:" + nickname + ", phoneNo:" + phoneNo
                + ", email:" + email + ", level:" + level + ", levelType:" + levelType + "}";
    }
}
