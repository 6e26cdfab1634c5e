package app.livetv.guide;

import java.util.List;

public final class ColorsConfigurator extends q8.j_2 implements p8.l_2 {
        public static final ColorsConfigurator instance = new ColorsConfigurator();

        public ColorsConfigurator() {
            super(1);
        }

        @Override
        public Object d(Object o) {
            b4.e_2 receiver = (b4.e_2) o;
            w2.b_2.g(receiver, "$this$colors");
            // Two colour stops, at 0 and 1, with opaque ARGB colours, drawn as a diagonal gradient
            // from the left.
            e8.j_2[] pairs2 = {
               new e8.j_2<>(Float.valueOf(0.0f), j0.b_2.a(4278228616L)),
               new e8.j_2<>(Float.valueOf(1.0f), j0.b_2.a(4278211915L))
            };

            List stops = d0.c_2.o(pairs2);
            receiver.a(new c4.c_2.a_2(stops, c4.c_2.a_2.a_3.LeftDiagonal));
            // Returns the Unit value that the function interface expects.
            return e8.y_2.a;
        }
    }
