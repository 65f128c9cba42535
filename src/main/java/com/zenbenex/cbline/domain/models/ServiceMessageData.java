/*
 * A message returned by getServiceMessage: an id, text, a type string with three TYPE_ constants,
 * and an action holding a title and url.
 */
package com.zenbenex.cbline.domain.models;

import java.io.Serializable;

public class ServiceMessageData implements Serializable {

    public static String TYPE_PLAIN_MESSAGE = "plain";
    public static String TYPE_BLOCKING_MESSAGE = "blocking";
    public static String TYPE_CRITICAL_MESSAGE = "critical";

    public long id;
    public String message;
    public String type;

    public MessageAction action;

    public static class MessageAction implements Serializable {
        public String title;
        public String url;
    }
}
