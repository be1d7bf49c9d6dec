// Stand-in for the host server's XConnection: the server starts each connection it creates.
package com.ralvotra.osiris3.xconnection;

public abstract class XConnection {

    public abstract void start();
}
