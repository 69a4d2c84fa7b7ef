/*
 * Answers, by exact string match against a fixed set, whether a namespaced block id names a block
 * that falls.
 */
package com.zenviria.signwarpx.service;

import java.util.Set;

import org.jspecify.annotations.NonNull;

/**
 * Blocks that fall when nothing holds them up, by namespaced id.
 */
public final class GravityBlocks {

    /**
     * Ids must be in the full lowercase namespace:path form, since a bare "sand" or other casing
     * finds no match; a duplicate entry would make Set.of throw when the class loads.
     */
    private static final Set<String> GRAVITY_BLOCKS = Set.of(
        "minecraft:sand", "minecraft:red_sand", "minecraft:gravel",
        "minecraft:suspicious_sand", "minecraft:suspicious_gravel",
        "minecraft:white_concrete_powder", "minecraft:orange_concrete_powder", "minecraft:magenta_concrete_powder",
        "minecraft:light_blue_concrete_powder", "minecraft:yellow_concrete_powder", "minecraft:lime_concrete_powder",
        "minecraft:pink_concrete_powder", "minecraft:gray_concrete_powder", "minecraft:light_gray_concrete_powder",
        "minecraft:cyan_concrete_powder", "minecraft:purple_concrete_powder", "minecraft:blue_concrete_powder",
        "minecraft:brown_concrete_powder", "minecraft:green_concrete_powder", "minecraft:red_concrete_powder",
        "minecraft:black_concrete_powder",
        "minecraft:anvil", "minecraft:chipped_anvil", "minecraft:damaged_anvil",
        "minecraft:dragon_egg"
    );

    private GravityBlocks() {}

    public static boolean isGravityBlock(@NonNull String blockId) {
        return GRAVITY_BLOCKS.contains(blockId);
    }
}
