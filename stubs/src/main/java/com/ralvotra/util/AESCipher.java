// Stand-in for the util library's AESCipher: decodes a Base64 string made with AES/ECB/PKCS5Padding
// under the key below back to its plain text (the README shows how to encode one).
package com.ralvotra.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class AESCipher {

    private static final byte[] KEY = "r4lv0tr4-cr3d-k3".getBytes(StandardCharsets.US_ASCII);

    public String decodeString(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}
