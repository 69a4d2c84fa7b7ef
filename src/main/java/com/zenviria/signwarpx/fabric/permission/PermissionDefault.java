package com.zenviria.signwarpx.fabric.permission;

/**
 * Permission defaults.
 */
public enum PermissionDefault {
    /**
     * How a permission is granted when nothing else is set.
     */
    TRUE,       // player gets it by default
    FALSE,      // player does NOT get it by default
    OP,         // only OPs get it
    NOT_OP      // non-OPs get it
}
