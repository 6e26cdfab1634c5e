/*
 * Holds six string settings in an immutable value object. The seven-argument constructor swaps in
 * empty strings as a bit mask directs, then rejects null for every field except dsn. Equality,
 * hashing and toString each cover all six fields, and dsn may be null throughout.
 */
package app.goblin.raknet;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceConfig {

    public final String dsn;

    public final String computerName;

    public final String productName;

    public final String modelName;

    public final String cmsHost;

    public final String cmsServer;

    /**
     * cmsHost takes its default, the empty string (mask bit 0x10); so does a null cmsServer (bit 0x20).
     */
    public ServiceConfig(final String dsn, final String computerName, final String productName, final String modelName, final String cmsHost, String cmsServer) {
        this(dsn, computerName, productName, modelName, cmsHost, cmsServer, cmsServer == null ? 0x30 : 0x10);
    }

    /**
     * Bit 0x10 replaces cmsHost and bit 0x20 replaces cmsServer with the empty string before the
     * null checks run, so a null passed for a masked argument is accepted. Example: mask 0x30 with
     * cmsServer null stores two empty strings.
     */
    public ServiceConfig(final String dsn, final String computerName, final String productName, final String modelName, final String cmsHost, String cmsServer, final int defaultsMask) {
        final String host;
        if ((defaultsMask & 0x10) != 0) {
            host = "";
        } else {
            host = cmsHost;
        }
        if ((defaultsMask & 0x20) != 0) {
            cmsServer = "";
        }
        // Each check throws when its argument is null; dsn has no check and may stay null.
        Intrinsics.checkNotNullParameter(computerName, "computerName");
        Intrinsics.checkNotNullParameter(productName, "productName");
        Intrinsics.checkNotNullParameter(modelName, "modelName");
        Intrinsics.checkNotNullParameter(host, "cmsHost");
        Intrinsics.checkNotNullParameter(cmsServer, "cmsServer");
        this.dsn = dsn;
        this.computerName = computerName;
        this.productName = productName;
        this.modelName = modelName;
        this.cmsHost = host;
        this.cmsServer = cmsServer;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ServiceConfig)) {
            return false;
        }
        final ServiceConfig config = (ServiceConfig) other;
        // Intrinsics.areEqual counts two nulls as equal, so two configs that both have a null dsn
        // can still match.
        return Intrinsics.areEqual(this.dsn, config.dsn) && Intrinsics.areEqual(this.computerName, config.computerName) && Intrinsics.areEqual(this.productName, config.productName) && Intrinsics.areEqual(this.modelName, config.modelName) && Intrinsics.areEqual(this.cmsHost, config.cmsHost) && Intrinsics.areEqual(this.cmsServer, config.cmsServer);
    }

    @Override
    public int hashCode() {
        // Only dsn can be null after construction, so it alone is guarded and hashes to 0; the
        // other fields are folded in with the usual multiplier of 31.
        int n = this.dsn != null ? this.dsn.hashCode() : 0;
        n = n * 31 + this.computerName.hashCode();
        n = n * 31 + this.productName.hashCode();
        n = n * 31 + this.modelName.hashCode();
        n = n * 31 + this.cmsHost.hashCode();
        n = n * 31 + this.cmsServer.hashCode();
        return n;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("GoblinConfig(dsn=");
        // A null dsn prints as the text null, because StringBuilder.append writes null that way.
        sb.append(this.dsn);
        sb.append(", computerName=");
        sb.append(this.computerName);
        sb.append(", productName=");
        sb.append(this.productName);
        sb.append(", modelName=");
        sb.append(this.modelName);
        sb.append(", cmsHost=");
        sb.append(this.cmsHost);
        sb.append(", cmsServer=");
        sb.append(this.cmsServer);
        sb.append(')');
        return sb.toString();
    }
}
