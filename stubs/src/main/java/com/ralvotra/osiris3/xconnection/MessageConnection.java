// Stand-in for the host server's MessageConnection: a connection the server sends messages through.
package com.ralvotra.osiris3.xconnection;

public abstract class MessageConnection extends XConnection {

    public abstract void send(Object data);
}
