/*
 * Uploads one object per send call to an Amazon S3 bucket. The constructor reads the region,
 * bucket and an AES-encoded credentials string from the configuration map, checks them and decodes
 * them once. send(Object) takes the object key from the map's "key" entry. send(Object,String)
 * picks a File, InputStream or byte-array source and routes it through private overloads that fill
 * in content_length, and for files also content_type. The InputStream overload then checks the
 * metadata, builds a client and calls putObject. Text sending and response handlers throw
 * UnsupportedOperationException, and start does nothing.
 */
package com.ralvotra.services.s3;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.ralvotra.osiris3.core.AbstractContext;
import com.ralvotra.osiris3.xconnection.MessageConnection;
import com.ralvotra.osiris3.xconnection.MessageHandler;
import com.ralvotra.util.AESCipher;
import com.ralvotra.util.ContentTypes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Map;

public class S3Connection extends MessageConnection {
    
    private String name;
    private AbstractContext context;
    private Map conf;
    private Regions regions;
    private String bucket;
    private String accessKey;
    private String secretKey;
    
    public S3Connection(String name, AbstractContext context, Map conf) {
        this.name = name;
        this.conf = conf;
        this.context = context;
        
        String sregion = getProperty("region");
        if(sregion == null || sregion.trim().length() == 0) {
            throw new RuntimeException("'region' property is required for S3 connection");
        }
        // Regions.valueOf is Enum.valueOf, so the property must be the exact constant name, such
        // as "US_EAST_1", with no trimming; any other text throws IllegalArgumentException.
        this.regions = Regions.valueOf(sregion);

        bucket = getProperty("bucket");
        if(bucket == null || bucket.trim().length() == 0) {
            throw new RuntimeException("'bucket' property is required for S3 connection");
        }
        String credentials = getProperty("credentials");
        if(credentials == null || credentials.trim().length() == 0) {
            throw new RuntimeException("'credentials' property is required for S3 connection");
        }
        String decodedText = null;
        try {
            // Runtime exceptions pass through unchanged and checked ones are wrapped, so the
            // constructor declares no checked exceptions.
            decodedText = new AESCipher().decodeString(credentials);
        }
        catch(RuntimeException re) {
            throw re;
        }
        catch(Throwable t) {
            throw new RuntimeException(t.getMessage(), t);
        }
        // decoded credentials are stored as "accessKey,,secretKey"
        String[] arr = decodedText.split(",,"); 
        // Only the first two pieces of the split are used; decoded text without ",," yields one
        // piece, and arr[1] then throws ArrayIndexOutOfBoundsException.
        this.accessKey = arr[0];
        this.secretKey = arr[1];
    }

    public Map getConf() {
        return conf;
    }

    /**
     * Lets the key travel inside the map, for example {"key":"docs/a.pdf","source":file}.
     */
    public void send(Object data) {
        if(!(data instanceof Map)){
            throw new IllegalArgumentException("send method only accepts a Map object");
        }       
        Map map = (Map)data;
        String key = getPropertyFrom(map, "key");
        if(key == null || key.trim().length() == 0) {
            throw new IllegalArgumentException("send method requires a key");
        }
        send(map, key);
    }

    public void send(Object data, String key) {
        if(!(data instanceof Map)){
            throw new IllegalArgumentException("send method only accepts a Map object");
        }
        if(key == null || key.trim().length() == 0) {
            throw new IllegalArgumentException("send method requires a key");
        }
        
        Map map = (Map)data;
        // A File under "file" wins over anything under "source"; File paths fill in content_length
        // and, if absent, content_type before the upload; byte arrays fill in content_length.
        if(map.get("file") instanceof File) {
            this.send(map, (File) map.get("file"), key);
        }
        else if (map.get("source") instanceof File) {
            this.send(map, (File) map.get("source"), key);
        }
        else if (map.get("source") instanceof InputStream) {
            this.send(map, (InputStream) map.get("source"), key);
        }
        else if (map.get("source") instanceof byte[]) {
            this.send(map, (byte[]) map.get("source"), key);
        }
        else {
            throw new IllegalArgumentException("send method requires a source data");
        }
    }

    public void sendText(String data) {
        throw new UnsupportedOperationException("sendText is not supported yet");
    }

    public void addResponseHandler(String tokenid, MessageHandler handler) throws Exception {
        throw new UnsupportedOperationException("addResponseHandler is not supported yet");
    }

    public void start() {
    }
    
    
    private String getProperty(String name) {
        return getPropertyFrom(getConf(), name);
    }
    
    /**
     * Any non-null value is turned into text with toString, so a Boolean or Number in the map is
     * read as its text form.
     */
    private String getPropertyFrom(Map prop, String name) {
        Object val = (prop == null? null: prop.get(name));
        return (val == null? null: val.toString());
    }
    
    /**
     * Writes the on-disk size into content_length, replacing any value the caller put there, so
     * the caller's map is changed by the call.
     */
    private void send(Map map, File file, String key) {
        //set content_length from the file size
        map.put("content_length", getFileSize(file));
        //check for content_type
        String ctype = getPropertyFrom(map, "content_type");
        // A content_type supplied by the caller wins; ContentTypes is asked only when it is
        // missing or blank, and a null answer leaves it unset, so the stream overload then rejects
        // the upload.
        if(ctype == null || ctype.trim().length() ==0) { 
            ctype = ContentTypes.get(file);
            if(ctype != null) map.put("content_type", ctype);
        }
        // try-with-resources closes the file stream once putObject returns or throws; an
        // IOException from opening or closing is rethrown as a RuntimeException.
        try (InputStream input = new FileInputStream(file)) {
            this.send(map, input, key);
        } catch (IOException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    private void send(Map map, byte[] bytes, String key) {
        // Byte arrays also overwrite content_length, but no content_type is derived here, so the
        // caller must supply one.
        map.put("content_length", bytes.length);
        this.send(map, new ByteArrayInputStream(bytes), key);
    }

    private void send(Map map, InputStream input, String key) {
        // content_length must be a Number; a String such as "1024" is rejected here. A caller
        // passing an InputStream source must set it in the map.
        Object num = map.get("content_length");
        if(!(num instanceof Number)) {
            throw new RuntimeException("specify the correct value for content_length");
        }
        //check for content_type
        String ctype = getPropertyFrom(map, "content_type");
        if(ctype == null || ctype.trim().length() ==0) {
            throw new RuntimeException("specify the correct value for content_type");
        }
        //check for key
        if(key == null || key.trim().length() == 0) {
            throw new RuntimeException("specify the correct object key");
        }
        
        // Appending "" turns a missing property into "null", which does not match, so only "true"
        // or "1" turn on the printout.
        boolean dbg = (getProperty("debug")+"").matches("true|1");
        if(dbg) { 
            System.out.println("accessKey: " + this.accessKey);
            System.out.println("secretKey: " + (this.secretKey == null ? null : "****"));
            System.out.println("regions  : " + this.regions);
            System.out.println("bucket   : " + this.bucket);
            System.out.println("key      : " + key);
            System.out.println("content_type  : " + ctype);
            System.out.println("content_length: " + num);
        }  
        // A new client is built from the decoded keys on every upload, and nothing is kept between
        // calls.
        BasicAWSCredentials credentials = new BasicAWSCredentials(this.accessKey, this.secretKey);
        AmazonS3 s3c = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(credentials))
                .withRegion(this.regions)
                .build();
        
        ObjectMetadata metadata = new ObjectMetadata();
        // The declared length goes to S3 as given, so it has to match the number of bytes the
        // stream delivers.
        metadata.setContentLength(((Number) num).longValue());
        metadata.setContentType(ctype);
        s3c.putObject(new PutObjectRequest(bucket, key, input, metadata));
    }
    
    /**
     * Opens the file read-only and reads the size from its channel; a missing file throws
     * FileNotFoundException, which is wrapped in a RuntimeException.
     */
    private long getFileSize(File file) {
        RandomAccessFile raf = null;
        FileChannel fc = null;
        try {
            raf = new RandomAccessFile(file,  "r");
            fc = raf.getChannel();
            return fc.size(); 
        }
        catch(RuntimeException re) {
            throw re;
        }
        catch(Throwable t) {
            throw new RuntimeException(t.getMessage(), t);
        }
        finally {
            // If opening failed, fc or raf is still null; the empty catches swallow the resulting
            // NullPointerException so that the original exception is the one that propagates.
            try{ fc.close(); }catch(Throwable t) {;}
            try{ raf.close(); }catch(Throwable t) {;}
        }
    }
}
