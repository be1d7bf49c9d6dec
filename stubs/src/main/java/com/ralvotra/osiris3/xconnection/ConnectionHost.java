// Stand-in for the host server: finds the conf's provider by name, creates and starts a connection
// from the conf, and sends one file through it.
package com.ralvotra.osiris3.xconnection;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

public class ConnectionHost {

    // args: confFile file [key]
    public static void main(String[] args) throws Exception {
        Properties conf = new Properties();
        try(FileInputStream in = new FileInputStream(args[0])) {
            conf.load(in);
        }
        String provider = conf.getProperty("provider");
        File file = new File(args[1]);
        MessageConnection conn = (MessageConnection) find(provider).createConnection(provider, conf);
        conn.start();
        Map map = new HashMap();
        map.put("file", file);
        map.put("key", args.length > 2 ? args[2] : file.getName());
        conn.send(map);
        System.out.println("sent: " + map);
    }

    // the provider whose getProviderName() is the given name, found through ServiceLoader
    public static XConnectionProvider find(String name) {
        for(XConnectionProvider p : ServiceLoader.load(XConnectionProvider.class)) {
            if(p.getProviderName().equals(name)) return p;
        }
        throw new IllegalArgumentException("no provider named " + name);
    }
}
