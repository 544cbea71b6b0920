/*
 * Declares how analytics and purchase events are reported, each taking extra string arguments
 * after its fixed ones.
 */
package com.ralvidor.darkmatter;

public interface IAnalyticsTracker {
    void sendAnalyticsEvent(String category, String action, String label, String value, String currency, String... undefinedArguments);

    void sendPurchaseEvent(String orderId, float ytdPurchases, String purchaseValue, String currency, String... undefinedArguments);
}
