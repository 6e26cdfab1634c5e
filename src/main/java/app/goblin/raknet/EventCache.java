package app.goblin.raknet;

import java.util.ArrayList;
import java.util.List;

import p9.m_2;
import p9.o_2;
import p9.x_2;

/**
 * In-memory cache whose entries are only ever appended. A lookup returns entries matching the key
 * whose c is not earlier than the current wall-clock time in milliseconds.
 */
public final class EventCache implements o_2 {

    public final List<m_2> entries;

    public EventCache() {
        this.entries = new ArrayList<>();
    }

    @Override
    public List<m_2> a(x_2 key) {
        w2.b_2.g(key, "url");
        List<m_2> list = new ArrayList<>();
        final long time = System.currentTimeMillis();
        for (final m_2 entry : this.entries) {
            if (entry.a(key) && entry.c >= time) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * The key is not consulted; every element of list is appended, repeats included.
     */
    @Override
    public void b(x_2 key, List<m_2> list) {
        entries.addAll(list);
    }
}
