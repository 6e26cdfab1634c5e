package app.goblin.raknet;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * In-memory cache whose entries are only ever appended. A lookup returns entries matching the key
 * whose expiry is not earlier than the current wall-clock time in milliseconds.
 */
public final class EventCache implements CookieJar {

    public final List<Cookie> entries;

    public EventCache() {
        this.entries = new ArrayList<>();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl key) {
        Intrinsics.checkNotNullParameter(key, "url");
        List<Cookie> list = new ArrayList<>();
        final long time = System.currentTimeMillis();
        for (final Cookie entry : this.entries) {
            if (entry.matches(key) && entry.expiresAt() >= time) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * The key is not consulted; every element of list is appended, repeats included.
     */
    @Override
    public void saveFromResponse(HttpUrl key, List<Cookie> list) {
        entries.addAll(list);
    }
}
