/*
 * Channel message holding an importance string and a body of user data plus typed blocks. Block
 * content stays a Gson JsonElement tree for the consumer to interpret by block type. getImportance
 * turns the stored string into the enum, and setImportance writes the enum's string back, so the
 * string field is what gets stored.
 */
package com.zenbenex.cbline.talk_engine.model;

import com.google.gson.JsonElement;

import java.io.Serializable;
import java.util.Map;

public class ChannelMessageBase implements Serializable {
    /**
     * Each constant carries the same lowercase string as the matching IMPORTANCE constant.
     */
    public enum Importance {
        LOW    ("low"),
        MIDDLE ("middle"),
        HIGH   ("high");

        private String value;
        private Importance(String value) {
            this.value = value;
        }
    }

    public static final String IMPORTANCE_LOW    = "low";
    public static final String IMPORTANCE_MIDDLE = "middle";
    public static final String IMPORTANCE_HIGH   = "high";

    public String importance;
    public Message message;


    public static class Message implements Serializable {
        public Map<String, Object> user;
        public MessageBlock[] data;
    }

    public static class MessageBlock implements Serializable {
        public String type;
        /**
         * An unparsed JSON tree, read according to the block's type.
         */
        public JsonElement content;
        public Map<String, String> params;
    }

    /**
     * Any unrecognised string, such as "urgent", falls back to MIDDLE.
     */
    public Importance getImportance(){
        switch(importance){
            case IMPORTANCE_LOW:
                return Importance.LOW;
            case IMPORTANCE_MIDDLE:
                return Importance.MIDDLE;
            case IMPORTANCE_HIGH:
                return Importance.HIGH;
            default:
                return Importance.MIDDLE;
        }
    }

    public void setImportance(Importance importance){
        this.importance = importance.value;
    }
}
