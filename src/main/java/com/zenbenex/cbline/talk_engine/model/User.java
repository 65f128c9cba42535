/*
 * User made of an id plus a map of string parameters, where name, role, language, location,
 * coverage and other attributes are all stored as text. Typed getters parse entries and return a
 * fallback (null, 0 or -1) when an entry is missing or unparseable instead of throwing. The add
 * methods write entries as strings; addLocation and addLanguageToUser remove their keys when given
 * null.
 */
package com.zenbenex.cbline.talk_engine.model;

import android.location.Location;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A user with its string parameters.
 *
 */
public class User implements Serializable{
    public long user_id;
    /**
     * Starts as an empty map; the two-argument constructor replaces it with the caller's map.
     */
    public Map<String, String> params = new HashMap<>();

    public User(){

    }

    /**
     * Stores the caller's map itself, so later changes to that map show up here; the int id widens
     * to long.
     */
    public User(int user_id, Map<String, String> params){
        this.user_id = user_id;
        this.params = params;
    }

    /**
     * Replaces any earlier value under the same name.
     */
    public void setParam(String name, String value){
        params.put(name, value);
    }

    public void removeParam(String name){
        params.remove(name);
    }

    /**
     * Both entries must be non-empty; the Location has an empty provider name, and a value such as
     * "abc" returns null rather than throwing.
     */
    public Location getLocation(){
        if (params != null){
            String lonStr = params.get("longitude");
            String latStr = params.get("latitude");
            if (!TextUtils.isEmpty(lonStr) && !TextUtils.isEmpty(latStr)){
                Location location = new Location("");
                try{
                    location.setLongitude(Double.parseDouble(lonStr));
                    location.setLatitude(Double.parseDouble(latStr));
                    return location;
                }catch (Throwable e){
                    return null;
                }
            }
        }

        return null;
    }

    public String getLang(){
        if (params != null){
            return params.get("lang");
        }
        return null;
    }


    public String getUserName(){
        if (params != null){
            return params.get("name");
        }
        return null;
    }

    public String getRole(){
        if (params != null){
            return params.get("role");
        }
        return null;
    }

    /**
     * A missing entry gives 0; an unparseable one such as "12a" prints a stack trace and also
     * gives 0.
     */
    public long getEntranceTime(){
        if (params != null){
            final String timeStr = params.get("entrance_time");
            if (!TextUtils.isEmpty(timeStr)){
                try {
                    return Long.parseLong(timeStr);
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    public String getConnectionID(){
        return params.get("connection_id");
    }

    public String getClientID(){
        return params.get("client_id");
    }

    /**
     * Parsed at float precision and then widened; a missing or unparseable entry gives -1, so the
     * caller cannot tell the two apart.
     */
    public double getCoverage(){
        if (params != null){
            final String coverageStr = params.get("coverage");
            if (!TextUtils.isEmpty(coverageStr)){
                try{
                    return Float.parseFloat(coverageStr);
                }catch (Exception e){
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * A missing or unparseable entry gives -1.
     */
    public long getReceiverId(){
        if (params != null){
            final String idStr = params.get("receiver_id");
            if (!TextUtils.isEmpty(idStr)){
                try{
                    return Long.parseLong(idStr);
                }catch (Exception e){
                    return -1;
                }
            }
        }

        return -1;
    }

    public String getUserImg(){
        return params.get("img");
    }

    /**
     * Coordinates are stored as decimal strings, so 55.75 becomes "55.75"; null removes both keys,
     * after which getLocation returns null.
     */
    public void addLocation(Location location){
        if (location != null){
            setParam("latitude",  ""+location.getLatitude());
            setParam("longitude", ""+location.getLongitude());
        } else {
            removeParam("latitude");
            removeParam("longitude");
        }
    }

    /**
     * The ""+ concatenation turns null into the text "null", which getConnectionID then returns;
     * the client id, name, image and role setters below behave the same way.
     */
    public void addConnectionId(String connection_id){
        setParam("connection_id",  ""+connection_id);
    }

    public void addClientId(String client_id){
        setParam("client_id",  ""+client_id);
    }

    /**
     * Null or empty removes the key, so getLang then returns null.
     */
    public void addLanguageToUser(String lang){
        if (!TextUtils.isEmpty(lang))
            setParam("lang", ""+lang);
        else
            removeParam("lang");
    }

    /**
     * Stored as a double string, so 2.5 becomes "2.5", which getCoverage reads back.
     */
    public void addCoverageToUser(double newCoverage){
        setParam("coverage", ""+newCoverage);
    }

    public void addUserName(String name){
        setParam("name", ""+name);
    }

    public void addUserImg(String imgID){
        setParam("img", ""+imgID);
    }

    public void addUserRole(String role){
        setParam("role", ""+role);
    }

}
