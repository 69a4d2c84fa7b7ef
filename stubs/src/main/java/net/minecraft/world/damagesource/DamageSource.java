// Stand-in for Minecraft's DamageSource (called members only).
package net.minecraft.world.damagesource;

public final class DamageSource {
    private final String msgId;

    /**
     * Takes the message id directly; vanilla derives it from a damage type.
     */
    public DamageSource(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgId() {
        return msgId;
    }
}
