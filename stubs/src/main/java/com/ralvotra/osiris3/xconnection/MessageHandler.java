// Stand-in for the host server's MessageHandler, a connection's response handler.
package com.ralvotra.osiris3.xconnection;

public interface MessageHandler {
}
