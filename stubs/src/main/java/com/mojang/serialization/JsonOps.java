// Stand-in for DataFixerUpper's JsonOps (Gson trees; converts only to itself).
package com.mojang.serialization;

import com.google.gson.JsonElement;

public final class JsonOps implements DynamicOps<JsonElement> {

    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        // The real JsonOps converts into any format; this stub returns the input only for JSON and
        // throws otherwise.
        if (outOps.unwrap() instanceof JsonOps) {
            return (U) input;
        }
        throw new UnsupportedOperationException("Only JSON is supported: " + outOps);
    }

    @Override
    public String toString() {
        return "JSON";
    }
}
