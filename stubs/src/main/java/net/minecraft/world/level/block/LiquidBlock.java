// Stand-in for Minecraft's LiquidBlock (called members only).
package net.minecraft.world.level.block;

public class LiquidBlock extends Block {
    public LiquidBlock(Properties properties) {
        super(properties.liquid());
    }
}
