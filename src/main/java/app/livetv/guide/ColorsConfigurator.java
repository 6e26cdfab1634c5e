/*
 * Supplies the colors block for a vector QR code built with the customqrgenerator library. When
 * invoked with the builder scope as receiver, it sets the dark modules to a two-stop linear
 * gradient running along the left diagonal. The shared instance keeps no state, so one object
 * serves every code.
 */
package app.livetv.guide;

import com.github.alexzhirkevich.customqrgenerator.style.ColorKt;
import com.github.alexzhirkevich.customqrgenerator.vector.QrVectorColor;
import com.github.alexzhirkevich.customqrgenerator.vector.QrVectorColorsBuilderScope;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ColorsConfigurator extends Lambda<Unit> implements Function1<QrVectorColorsBuilderScope, Unit> {
        public static final ColorsConfigurator instance = new ColorsConfigurator();

        public ColorsConfigurator() {
            // The arity 1 passed to Lambda matches the single receiver argument of invoke.
            super(1);
        }

        @Override
        public Unit invoke(QrVectorColorsBuilderScope receiver) {
            Intrinsics.checkNotNullParameter(receiver, "$this$colors");
            // Each pair holds a position along the gradient and the color drawn there: the first
            // stop sits at 0, the start, and the second at 1, the end.
            Pair[] pairs = {
               new Pair<>(Float.valueOf(0.0f), ColorKt.Color(4278228616L)),
               new Pair<>(Float.valueOf(1.0f), ColorKt.Color(4278211915L))
            };

            List stops = CollectionsKt.listOf(pairs);
            // Only the dark color is set here; setDark is the only call made on the scope.
            receiver.setDark(new QrVectorColor.LinearGradient(stops, QrVectorColor.LinearGradient.Orientation.LeftDiagonal));
            return Unit.INSTANCE;
        }
    }
