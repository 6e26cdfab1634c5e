/*
 * Supplies the logo block for a vector QR code. It looks up a drawable resource id stored under
 * "catchontv" in AppInfo.logoIds and loads it through the host MainFragment's resources. It then
 * sets that drawable as the logo, with natural padding, rounded corners and a size value.
 */
package app.livetv.guide;

import appinfo.AppInfo;

import com.github.alexzhirkevich.customqrgenerator.vector.QrVectorLogoBuilderScope;
import com.github.alexzhirkevich.customqrgenerator.vector.QrVectorLogoPadding;
import com.github.alexzhirkevich.customqrgenerator.vector.QrVectorLogoShape;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class LogoConfigurator extends Lambda<Unit> implements Function1<QrVectorLogoBuilderScope, Unit> {
        /**
         * Used only to reach resources; the fragment has to be attached when invoke runs, because
         * requireContext throws otherwise.
         */
        public final MainFragment host;

        public LogoConfigurator(MainFragment host) {
            super(1);

            this.host = host;
        }

        @Override
        public Unit invoke(QrVectorLogoBuilderScope receiver) {
            int logoResId;

            Intrinsics.checkNotNullParameter(receiver, "$this$logo");
            try {
                AppInfo.logoIds.containsKey("catchontv");
            }
            catch(Exception e) {
                // a failed lookup is ignored here
            }
            // A missing key gives null, and checkNotNull then throws a NullPointerException. The
            // stored value must be a Number that holds a drawable resource id.
            Object logoId = AppInfo.logoIds.get("catchontv");
            Intrinsics.checkNotNull(logoId);
            logoResId = ((Number) logoId).intValue();

            // The single-argument getDrawable loads the drawable without a theme.
            receiver.setDrawable(host.requireContext().getResources().getDrawable(logoResId));
            receiver.setPadding(new QrVectorLogoPadding.Natural(0.05f));
            receiver.setShape(new QrVectorLogoShape.RoundCorners(0.3f));
            receiver.setSize(0.3f);
            return Unit.INSTANCE;
        }
    }
