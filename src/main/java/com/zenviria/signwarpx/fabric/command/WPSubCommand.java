/*
 * Pairs each /wp subcommand literal with a permission node, or null where it has none. WPCommand
 * reads both through the Lombok getters when it builds routes.
 */
package com.zenviria.signwarpx.fabric.command;

import lombok.Getter;

/**
 * Enum representing all /wp subcommands.
 * Used for command registration and permission checking.
 */
@Getter
public enum WPSubCommand {
    HELP("help", null),
    GUI("gui", "signwarp.use"),
    RELOAD("reload", "signwarp.reload"),
    SET("set", "signwarp.set"),
    SETICON("seticon", "signwarp.seticon"),
    OWNED("owned", null),
    HISTORY("history", null),
    INVITE("invite", "signwarp.invite"),
    TRADE("trade", "signwarp.use"),
    FAVORITE("favorite", null),
    TP("tp", "signwarp.admin"),
    VERSION("version", "signwarp.admin"),
    LIST("list", "signwarp.admin"),
    CLEAR("clear", "signwarp.admin"),
    NAVIGATE("navigate", "signwarp.navigate"),
    SCROLL("scroll", null),
    TEST("test", "signwarp.admin");

    private final String literal;
    /**
     * Null for HELP, OWNED, HISTORY, FAVORITE and SCROLL, and none of those routes passes it to
     * the builder.
     */
    private final String permission;

    WPSubCommand(String literal, String permission) {
        this.literal = literal;
        this.permission = permission;
    }
}
