package com.zenviria.signwarpx.api;

import java.util.UUID;

import org.jspecify.annotations.NonNull;

/**
 * Abstraction over an economy provider.
 * Players are identified by {@link UUID}.
 */
public interface SWEconomy {

    boolean isEnabled();

    boolean hasAccount(@NonNull UUID playerUuid);

    double getBalance(@NonNull UUID playerUuid);

    /**
     * Returns false when the withdrawal is not carried out, so callers must check before granting
     * anything paid for.
     */
    boolean withdrawPlayer(@NonNull UUID playerUuid, double amount);

    boolean depositPlayer(@NonNull UUID playerUuid, double amount);

    boolean has(@NonNull UUID playerUuid, double amount);

    @NonNull String format(double amount);
}
