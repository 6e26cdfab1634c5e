package app.livetv.guide;

import app.info.AppInfo;

public final class LogoConfigurator extends q8.j_2 implements p8.l_2 {
        public final MainFragment host;

        public LogoConfigurator(MainFragment host) {
            super(1);

            this.host = host;
        }

        @Override
        public Object d(Object p14) {
            int sboxidx;

            b4.f_2 receiver = (b4.f_2) p14;
            w2.b_2.g(receiver, "$this$logo");
            AppInfo.Companion companion = AppInfo.companion;
            try {
                // The result is ignored; the lookup is the same again on the next line.
                AppInfo.resourceIds.containsKey("catchontv");
            }
            catch(Exception e) {
                // a failed lookup is ignored here
            }
            Object o = AppInfo.resourceIds.get("catchontv");
            // Fails here when no "catchontv" resource id is registered.
            w2.b_2.d(o);
            sboxidx = ((Number) o).intValue();

            receiver.a(host.h0().getResources().getDrawable(sboxidx));
            // Sets fractional sizes: 0.05 for one value, 0.3 for the other three.
            receiver.c(new c4.g_2.b_2(0.05f));
            receiver.d(new c4.h_2.b_2(0.3f));
            receiver.b(0.3f);
            return e8.y_2.a;
        }
    }
