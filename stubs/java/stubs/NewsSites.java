// Stand-in for the news sites, which can't be reached from here. Installed as the JVM's
// URLStreamHandlerFactory, it answers an http or https URL with the file for its host and path
// under the folder that the system property "newsSites.dir" names (default: stubs/feeds). A path
// that ends in "/" is answered by the file "index" in that folder. A URL with no file fails with
// an IOException, as an unreachable site does.
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class NewsSites implements URLStreamHandlerFactory {

    /** Installs the stand-in once per JVM; a later call leaves the installed one in place. */
    public static void install() {
        try {
            URL.setURLStreamHandlerFactory(new NewsSites());
        } catch (Error alreadyInstalled) {
            // the factory can be set only once per JVM
        }
    }

    /** The file that answers a URL. */
    public static File fileFor(URL url) {
        String path = url.getPath().endsWith("/") ? url.getPath() + "index" : url.getPath();
        return new File(System.getProperty("newsSites.dir", "stubs/feeds"), url.getHost() + path);
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!protocol.equals("http") && !protocol.equals("https")) {
            return null;
        }
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new Connection(url);
            }
        };
    }

    static class Connection extends HttpURLConnection {
        private final File file;

        Connection(URL url) {
            super(url);
            file = fileFor(url);
        }

        @Override
        public void connect() throws IOException {
            if (!file.isFile()) {
                throw new FileNotFoundException("unreachable: " + url);
            }
            connected = true;
        }

        /**
         * This always gives 200 and throws when the file is missing, whereas a real
         * HttpURLConnection returns the server's code, such as 404.
         */
        @Override
        public int getResponseCode() throws IOException {
            connect();
            return HTTP_OK;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return new FileInputStream(file);
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
