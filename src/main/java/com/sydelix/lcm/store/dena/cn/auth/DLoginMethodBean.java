package com.sydelix.lcm.store.dena.cn.auth;

/**
 * One login method listed by the D-Store's init answer; the picker shows them by ascending
 * priority.
 */
public class DLoginMethodBean implements Comparable<DLoginMethodBean> {

    private String loginName;

    private int priority;

    public DLoginMethodBean(String loginName, int priority) {
        this.loginName = loginName;
        this.priority = priority;
    }

    public String getLoginName() {
        return loginName;
    }

    @Override
    public int compareTo(DLoginMethodBean another) {
        return priority < another.priority ? -1 : (priority == another.priority ? 0 : 1);
    }

    @Override
    public String toString() {
        return "DLoginMethodBean{loginName=" + loginName + ", priority=" + priority + "}";
    }
}
