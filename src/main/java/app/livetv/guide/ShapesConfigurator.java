package app.livetv.guide;

public final class ShapesConfigurator extends q8.j_2 implements p8.l_2 {
        public static final ShapesConfigurator instance = new ShapesConfigurator();

        public ShapesConfigurator() {
            super(1);
        }

        @Override
        public Object d(Object p14) {
            b4.h_2 receiver = (b4.h_2) p14;
            w2.b_2.g(receiver, "$this$shapes");
            // The trailing 30 and 62 look like bit masks for default arguments; only the leading
            // values are given.
            receiver.b(new c4.i_2.b_2(0.3f));
            receiver.a(new c4.b_2.c_2(0.1f, false, false, false, false, 30));
            receiver.c(new c4.e_2.c_2(0.3f, 0.0f, false, false, false, false, 62));
            return e8.y_2.a;
        }
    }
