// Small working replacement for com.google.android.filecache, which no registry here serves.
// A subclass names the file for each URL; capture() keeps a response in that file and reads it
// from there on later requests.
package com.google.android.filecache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ContentHandler;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * A file is filled only when it is missing or empty, through a .part copy that is then renamed
 * into place, and every read goes through a connection to that file.
 */
public abstract class FileResponseCache extends ResponseCache {

    protected abstract File getFile(URI uri, String requestMethod, Map<String, List<String>> requestHeaders, Object cookie);

    /**
     * Always null here, and put below as well, unlike the library's cache, which answers from and
     * stores into the files that getFile names; here only capture() uses them.
     */
    @Override
    public CacheResponse get(URI uri, String requestMethod, Map<String, List<String>> requestHeaders) {
        return null;
    }

    @Override
    public CacheRequest put(URI uri, URLConnection connection) {
        return null;
    }

    /** A handler that reads the connection's content from the default cache's file, filling the file first when it is missing. */
    public static ContentHandler capture(final ContentHandler handler, final Object cookie) {
        return new ContentHandler() {
            @Override
            public Object getContent(URLConnection connection) throws IOException {
                ResponseCache cache = ResponseCache.getDefault();
                if (!(cache instanceof FileResponseCache)) {
                    return handler.getContent(connection);
                }
                File file;
                try {
                    file = ((FileResponseCache) cache).getFile(connection.getURL().toURI(), "GET", null, cookie);
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
                if (file == null) {
                    return handler.getContent(connection);
                }
                if (!file.isFile() || file.length() == 0) {
                    file.getParentFile().mkdirs();
                    File part = new File(file.getPath() + ".part");
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(part);
                    try {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    if (!part.renameTo(file)) {
                        throw new IOException("Cannot write " + file);
                    }
                }
                return handler.getContent(file.toURI().toURL().openConnection());
            }
        };
    }

    /** A handler that only reads the content, so that capture() keeps it in its file. */
    public static ContentHandler sink() {
        return new ContentHandler() {
            @Override
            public Object getContent(URLConnection connection) throws IOException {
                InputStream in = connection.getInputStream();
                try {
                    byte[] buffer = new byte[8192];
                    while (in.read(buffer) != -1) {
                    }
                } finally {
                    in.close();
                }
                return null;
            }
        };
    }
}
