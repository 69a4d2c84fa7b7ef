package com.zenviria.signwarpx.trade;

/**
 * One {@code trade_logs} row; the id and creation time are set by the database. The status is
 * {@code SUCCESS} or {@code CANCELLED: <reason>}.
 */
public record TradeLog(String sellerUuid, String buyerUuid, String warpName, double price, String sellerItems,
                       String buyerItems, String status) {
}
