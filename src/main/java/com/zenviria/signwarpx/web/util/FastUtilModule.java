package com.zenviria.signwarpx.web.util;

import tools.jackson.databind.module.SimpleModule;

/**
 * Jackson module registered for the fastutil collections the API returns; they are plain
 * {@link java.util.Map}s and {@link java.util.List}s, so the standard serializers handle them.
 */
public class FastUtilModule extends SimpleModule {

    public FastUtilModule() {
        // Registers no serializers of its own.
        super("FastUtilModule");
    }
}
