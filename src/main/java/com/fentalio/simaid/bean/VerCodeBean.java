/*
 * Mutable holder pairing a phone string with a yzmcode string; both stay null until their setters
 * run.
 */
package com.fentalio.simaid.bean;

/**
 * @Description: 验证码
 */

public class VerCodeBean {

    private String phone;
    private String yzmcode;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getYzmcode() {
        return yzmcode;
    }

    public void setYzmcode(String yzmcode) {
        this.yzmcode = yzmcode;
    }
}
