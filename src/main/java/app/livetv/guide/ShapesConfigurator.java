/*
 * Supplies the shapes block for a vector QR code. The dark pixels, the finder-pattern balls and
 * the finder-pattern frames all get rounded corners; the balls use 0.1, while the pixels and
 * frames use 0.3. The shared instance holds no state, so one object serves every code.
 */
package app.livetv.guide;

import com.github.alexzhirkevich.customqrgenerator.vector.QrVectorBallShape;
import com.github.alexzhirkevich.customqrgenerator.vector.QrVectorFrameShape;
import com.github.alexzhirkevich.customqrgenerator.vector.QrVectorPixelShape;
import com.github.alexzhirkevich.customqrgenerator.vector.QrVectorShapesBuilderScope;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ShapesConfigurator extends Lambda<Unit> implements Function1<QrVectorShapesBuilderScope, Unit> {
        public static final ShapesConfigurator instance = new ShapesConfigurator();

        public ShapesConfigurator() {
            super(1);
        }

        @Override
        public Unit invoke(QrVectorShapesBuilderScope receiver) {
            Intrinsics.checkNotNullParameter(receiver, "$this$shapes");
            // Only the leading values are given; the other arguments keep their defaults.
            receiver.setDarkPixel(new QrVectorPixelShape.RoundCorners(0.3f));
            receiver.setBall(new QrVectorBallShape.RoundCorners(0.1f));
            receiver.setFrame(new QrVectorFrameShape.RoundCorners(0.3f));
            return Unit.INSTANCE;
        }
    }
