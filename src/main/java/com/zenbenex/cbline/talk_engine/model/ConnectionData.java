/*
 * Holds the addresses of three servers: socket, data and message.
 */
package com.zenbenex.cbline.talk_engine.model;

import java.io.Serializable;

public class ConnectionData implements Serializable {
    public String socket_server;
    public String data_server;
    public String message_server;

    /**
     * Prints one "name: value" line per server, and unset fields print as "null".
     */
    public String toString(){
        return "socket_server: " + socket_server +
                "\ndata_server: " + data_server +
                "\nmessage_server: " + message_server;
    }
}
