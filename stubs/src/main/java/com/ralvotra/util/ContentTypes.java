// Stand-in for the util library's ContentTypes: the MIME type guessed from a file's name.
package com.ralvotra.util;

import java.io.File;
import java.net.URLConnection;

public class ContentTypes {

    public static String get(File file) {
        return URLConnection.guessContentTypeFromName(file.getName());
    }
}
