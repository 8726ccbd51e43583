/*
 * Mutable holder for one payway entry. The setters fill it, and toJSONObject writes it back out
 * under name, type, subtype, priority and params.
 */
package com.sydelix.lcm.store.dena.cn.payment.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the "payway" list of a D-Store order: type 1 Alipay, type 2 WeChat.
 */
public class Payment {

    private String name;
    private int type;
    private int subtype;
    private int priority;
    private JSONObject params;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSubtype() {
        return subtype;
    }

    public void setSubtype(int subtype) {
        this.subtype = subtype;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("type", type);
        json.put("subtype", subtype);
        json.put("priority", priority);
        // org.json drops a key that is put with a null value, so an entry without params comes out
        // with no params key.
        json.put("params", params);
        return json;
    }
}
