package app.goblin.raknet;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * In-memory jar whose cookies are only ever appended. A lookup returns cookies matching the url
 * whose expiry is not earlier than the current wall-clock time in milliseconds.
 */
public final class EventCache implements CookieJar {

    public final List<Cookie> cookies;

    public EventCache() {
        this.cookies = new ArrayList<>();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> list = new ArrayList<>();
        final long time = System.currentTimeMillis();
        for (final Cookie cookie : this.cookies) {
            if (cookie.matches(url) && cookie.expiresAt() >= time) {
                list.add(cookie);
            }
        }
        return list;
    }

    /**
     * The url is not consulted; every element of list is appended, repeats included.
     */
    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> list) {
        cookies.addAll(list);
    }
}
