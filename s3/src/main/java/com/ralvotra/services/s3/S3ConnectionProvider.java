/*
 * Registers S3 uploads under the provider name "s3" and creates an S3Connection for each named
 * configuration, passing along the provider's inherited context; missing required settings make
 * creation throw.
 */
package com.ralvotra.services.s3;

import com.ralvotra.osiris3.xconnection.XConnection;
import com.ralvotra.osiris3.xconnection.XConnectionProvider;

import java.util.Map;

public class S3ConnectionProvider extends XConnectionProvider {

    private static final String PROVIDER_NAME = "s3";

    @Override
    public String getProviderName() {
        return PROVIDER_NAME;
    }

    @Override
    public XConnection createConnection(String name, Map conf) {
        return new S3Connection(name, context, conf);
    }
}
