/*
 * Ties packet reading to the socket stream reader contract without adding members.
 */
package com.zenbenex.cbline.talk_engine.packet;

import com.zenbenex.cbline.talk_engine.socket.SocketStreamManager;

public interface PacketReader extends SocketStreamManager.InputStreamReader {
}
