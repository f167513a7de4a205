package com.elnevel.models;

/**
 * A user as the backend sends it (id) and the bodies sent for it: device registration
 * (ios_device_id, device), the messaging token (user_id, device_id) and the mobile number
 * (user_id, mobile_no, user_name). The field names are the JSON keys.
 */
public class User {
    private String id;
    private String ios_device_id;
    private String device;
    private String user_id;
    private String device_id;
    private String mobile_no;
    private String user_name;

    public String getId() {
        return id;
    }

    public void setIos_device_id(String ios_device_id) {
        this.ios_device_id = ios_device_id;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public void setMobile_no(String mobile_no) {
        this.mobile_no = mobile_no;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }
}
