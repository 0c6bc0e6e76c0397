package in.opinionated.app;

import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Sees each reply that the app's HttpURLConnections get, through the JDK's cookie hook, as
 * "status-line url" (e.g. "HTTP/1.1 200 OK https://localhost/user.php").
 */
public final class RequestLog extends CookieHandler {
    public final List<String> replies = Collections.synchronizedList(new ArrayList<String>());

    public static RequestLog install() {
        RequestLog log = new RequestLog();
        CookieHandler.setDefault(log);
        return log;
    }

    /** How many replies start with the given text. */
    public int count(String reply) {
        int n = 0;
        synchronized (replies) {
            for (String r : replies) {
                n += r.startsWith(reply) ? 1 : 0;
            }
        }
        return n;
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
        return Collections.emptyMap();
    }

    @Override
    public void put(URI uri, Map<String, List<String>> headers) {
        replies.add(headers.get(null).get(0).replaceFirst("^HTTP/1\\.\\d ", "") + " " + uri);
    }
}
