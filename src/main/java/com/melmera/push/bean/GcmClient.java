/*
 * Plain bean that Jackson serialises to JSON for the GCM server-registration request in GCMService
 * and GCMIntentService.
 */
package com.melmera.push.bean;

import java.util.Date;

/**
 * client bean to gcm
 */
public class GcmClient {
    public long client_id;
    public String deviceId;
    public long app_id;
    public String key;
    public String tags;
    public String registration_id;
    public String mRegId;
    public Date create_time;
}
