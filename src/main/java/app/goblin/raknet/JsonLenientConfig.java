/*
 * Configures the JSON builder for the data source's statistics decoder: unknown keys are ignored,
 * and input values that cannot be used are replaced by the property defaults.
 */
package app.goblin.raknet;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import kotlinx.serialization.json.JsonBuilder;

public final class JsonLenientConfig extends Lambda<Unit> implements Function1<JsonBuilder, Unit> {
    public static final JsonLenientConfig INSTANCE = new JsonLenientConfig();

    public JsonLenientConfig() {
        super(1);
    }

    @Override
    public Unit invoke(JsonBuilder builder) {
        builder.setCoerceInputValues(true);
        builder.setIgnoreUnknownKeys(true);
        return Unit.INSTANCE;
    }
}
