/*
 * Plain bean holding device and user details; IIIService serialises it to JSON with Jackson as the
 * first message on each MINA session.
 */
package com.melmera.push.bean;

import java.util.Date;

/**
 * client bean to mina
 */
@SuppressWarnings("UnusedDeclaration")
public class IIISClient {
    public long client_id;
    public String deviceId;
    public long app_id;
    public int uid;
    public String telnum;
    public String email;
    public String tags;
    public int status;
    public Date create_time;
}
