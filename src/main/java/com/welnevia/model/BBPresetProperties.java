/*
 * Holds a flat set of device, app and session properties as public mutable fields with preset
 * defaults, and turns them into one JSON object string. Callers fill the fields directly and then
 * call jsonString. Each field is written under a key identical to its field name, so a new field
 * also needs its own put to reach the output.
 */
package com.welnevia.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BBPresetProperties {
    public String app_id = "";
    public String bundle_id = "";
    public String source_channel = "";
    public String os = "Android";
    public String system_language = "";
    public int screen_width = 0;
    public int screen_height = 0;
    public String device_model = "";
    public String device_id = "";
    public String carrier = "";
    public String manufacture = "";
    public String cpu_name = "";
    public String device_brand = "";
    public int total_space = 0;
    public int total_memory = 0;
    public String network_type = "";
    public String os_version = "";
    public String app_version = "";
    public String distinct_id = "";
    public String ba_distinct_id = "";
    public String country = "";
    public String timezone = "";
    public int device_level = 1;
    public int refresh_rate = 60;
    public String channel_device_id = "";
    public int app_version_code = 0;
    public String op_id = "";
    public String op_game_id = "";
    public String sdk_ver = "1.1";
    public String channel_sdk_ver = "4.0";
    public String lib_version = "2.7.3";
    /**
     * Held as a double so fractional offsets survive; jsonString passes it to the double overload
     * of put, which rejects NaN and infinities.
     */
    public double zone_offset = 8.0;
    public String  timezone_str = "";
    public int is_simulator = 0;
    public int available_mem = 0;
    /**
     * Builds a fresh JSONObject on each call, so the output reflects the fields at call time. If
     * any put throws, the stack trace is printed and the method returns the empty string rather
     * than a partial object. For example, setting zone_offset to Double.NaN makes its put throw,
     * and the whole result becomes empty.
     */
    public String jsonString(){
        String rst = "";
        try {
            JSONObject obj = new JSONObject();
            obj.put("app_id",app_id);
            obj.put("bundle_id",bundle_id);
            obj.put("source_channel",source_channel);
            obj.put("os",os);
            obj.put("system_language",system_language);
            obj.put("screen_width",screen_width);
            obj.put("screen_height",screen_height);
            obj.put("device_brand",device_brand);
            obj.put("device_model",device_model);
            obj.put("device_id",device_id);
            obj.put("carrier",carrier);
            obj.put("manufacture",manufacture);
            obj.put("cpu_name",cpu_name);
            obj.put("total_space",total_space);
            obj.put("total_memory",total_memory);
            obj.put("network_type",network_type);
            obj.put("lib_version",lib_version);
            obj.put("os_version",os_version);
            obj.put("app_version",app_version);
            obj.put("app_version_code",app_version_code);
            obj.put("distinct_id",distinct_id);
            obj.put("ba_distinct_id",ba_distinct_id);
            obj.put("refresh_rate",refresh_rate);
            obj.put("country",country);
            obj.put("timezone",timezone);
            obj.put("zone_offset",zone_offset);
            obj.put("device_level",device_level);
            obj.put("channel_device_id",channel_device_id);
            obj.put("op_id",op_id);
            obj.put("op_game_id",op_game_id);
            obj.put("sdk_ver",sdk_ver);
            obj.put("channel_sdk_ver",channel_sdk_ver);
            obj.put("timezone_str",timezone_str);
            obj.put("is_simulator",is_simulator);
            obj.put("available_mem",available_mem);
            rst = obj.toString();
        }catch (JSONException e){
            e.printStackTrace();
        }
        return rst;
    }
}
