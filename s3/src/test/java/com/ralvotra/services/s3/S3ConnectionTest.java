/*
 * Starts an S3 proxy in-process over a filesystem blob store holding one bucket named "bucket",
 * then drives connections made by the provider named "s3" from stubs/s3.conf. The tests check the
 * constructor's conf validation, uploads from a file and from bytes, and the errors send raises
 * for bad messages. Uploads travel through the connection and the proxy, and are read back
 * straight from the shared blob store. The proxy must be running before any test, so startup and
 * shutdown happen once per class.
 */
package com.ralvotra.services.s3;

import com.google.common.io.ByteStreams;
import com.ralvotra.osiris3.xconnection.ConnectionHost;
import com.ralvotra.osiris3.xconnection.MessageConnection;
import com.ralvotra.osiris3.xconnection.XConnection;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.*;

/**
 * Runs from the project's root (see the pom) against s3proxy started in-process from
 * stubs/s3proxy.conf, with the connection conf of stubs/s3.conf.
 */
public class S3ConnectionTest {

    /**
     * Shared by every test; stopped only once all tests have run.
     */
    private static S3Proxy s3proxy;
    /**
     * Same instance the proxy serves, so the tests can read uploads back without going through S3.
     */
    private static BlobStore blobStore;

    @BeforeClass
    public static void startS3Proxy() throws Exception {
        Properties props = load("stubs/s3proxy.conf");
        // One property set configures both the filesystem blob store and the proxy.
        blobStore = ContextBuilder.newBuilder("filesystem").overrides(props)
                .build(BlobStoreContext.class).getBlobStore();
        // The bucket must exist before any upload; a null location asks for the store's default
        // location.
        blobStore.createContainerInLocation(null, "bucket");
        s3proxy = S3Proxy.Builder.fromProperties(props).blobStore(blobStore).build();
        s3proxy.start();
    }

    @AfterClass
    public static void stopS3Proxy() throws Exception {
        s3proxy.stop();
    }

    private static Properties load(String path) throws IOException {
        Properties props = new Properties();
        try(InputStream in = new FileInputStream(path)) {
            props.load(in);
        }
        return props;
    }

    /**
     * Returns the connection conf with the given keys removed, for example conf("bucket") drops
     * "bucket" so the constructor must refuse it.
     */
    private static Map conf(String... without) throws IOException {
        Properties conf = load("stubs/s3.conf");
        for(String key : without) conf.remove(key);
        return conf;
    }

    // as the server does: the provider found by its name
    private static XConnection connect(Map conf) {
        return ConnectionHost.find("s3").createConnection("s3", conf);
    }

    /**
     * Arguments alternate key then value, so message("key", "k") gives {key=k}; an odd count
     * throws at pairs[i + 1].
     */
    private static Map message(Object... pairs) {
        Map map = new HashMap();
        for(int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void createsConnectionFromProviderNamedS3() throws Exception {
        assertTrue(connect(conf()) instanceof S3Connection);
    }

    @Test
    public void constructorChecksConf() throws Exception {
        // Removes each required key in turn and expects that key's own message.
        for(String key : new String[] {"region", "bucket", "credentials"}) {
            RuntimeException e = assertThrows(RuntimeException.class, () -> connect(conf(key)));
            assertEquals("'" + key + "' property is required for S3 connection", e.getMessage());
        }
        // Region is present, but the test expects this value to be rejected with
        // IllegalArgumentException.
        Map badRegion = conf();
        badRegion.put("region", "us-east-1");
        assertThrows(IllegalArgumentException.class, () -> connect(badRegion));
        Map badCredentials = conf();
        // Credentials that cannot be decoded must fail with the underlying exception kept as the
        // cause.
        badCredentials.put("credentials", "bm10XLFfO3wogKFsjIF4nEH=");
        assertNotNull(assertThrows(RuntimeException.class, () -> connect(badCredentials)).getCause());
    }

    @Test
    public void uploadsFileAndBytes() throws Exception {
        MessageConnection conn = (MessageConnection) connect(conf());
        conn.start();
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "from a file".getBytes());
        // No content_type is given, so the expected "text/plain" comes from the ".txt" file name.
        conn.send(message("file", file, "key", "file.txt"));
        byte[] bytes = "from bytes".getBytes();
        conn.send(message("source", bytes, "content_type", "application/pdf", "key", "bytes.pdf"));

        assertStored("file.txt", "text/plain", "from a file");
        assertStored("bytes.pdf", "application/pdf", "from bytes");
    }

    /**
     * Reads the stored object straight from the blob store and compares its content type and body.
     */
    private static void assertStored(String key, String contentType, String text) throws IOException {
        Blob blob = blobStore.getBlob("bucket", key);
        assertEquals(contentType, blob.getMetadata().getContentMetadata().getContentType());
        try(InputStream in = blob.getPayload().openStream()) {
            assertEquals(text, new String(ByteStreams.toByteArray(in)));
        }
    }

    @Test
    public void sendRejectsBadMessages() throws Exception {
        MessageConnection conn = (MessageConnection) connect(conf());
        // The suffix is picked so that no content type can be guessed from the name.
        File unknown = File.createTempFile("upload", ".unknown-type");
        assertSendFails(conn, "a text", "send method only accepts a Map object");
        // Each message lacks exactly one thing, so the order of these checks shows which rule send
        // applies first.
        assertSendFails(conn, message("file", unknown), "send method requires a key");
        assertSendFails(conn, message("key", "k"), "send method requires a source data");
        assertSendFails(conn, message("file", unknown, "key", "k"), "specify the correct value for content_type");
        // This path is never created, so opening it fails and the FileNotFoundException must
        // surface as the cause.
        File missing = new File(unknown.getPath() + ".missing");
        RuntimeException e = assertThrows(RuntimeException.class, () -> conn.send(message("file", missing, "key", "k")));
        assertTrue(e.getCause() instanceof FileNotFoundException);
    }

    /**
     * Compares the exact exception text, so any change to send's wording breaks these assertions.
     */
    private static void assertSendFails(MessageConnection conn, Object data, String message) {
        assertEquals(message, assertThrows(RuntimeException.class, () -> conn.send(data)).getMessage());
    }
}
