// Stand-in for the host server's XConnectionProvider: the server finds a provider by its name and
// asks it for connections.
package com.ralvotra.osiris3.xconnection;

import com.ralvotra.osiris3.core.AbstractContext;

import java.util.Map;

public abstract class XConnectionProvider {

    protected AbstractContext context;

    public abstract String getProviderName();

    public abstract XConnection createConnection(String name, Map conf);
}
