/*
 * Mutable holder for one account's mobile number, uid, name, password and integer status, with
 * plain getters and setters that do no checks, so any string field may be null and status starts
 * at 0.
 */
package com.weldator;

public class AccountInfo {
    private String mobile;
    private String uid;
    private String uname;
    private String pswd;
    private int status;

    public String getPswd() {
        return pswd;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setPswd(String pswd) {
        this.pswd = pswd;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getStatus() {
        return status;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getUname() {
        return uname;
    }
}
