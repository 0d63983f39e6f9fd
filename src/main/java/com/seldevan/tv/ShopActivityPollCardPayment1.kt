/*
 * Asks the panel for an order's payment state, using the order id and pay token, and applies the
 * answer on the UI thread. A "paid" state ends polling and shows the completed screen. An
 * "expired" state flags the payment and repaints its note. Any other state changes nothing.
 */
package com.seldevan.tv

import org.json.JSONObject

// Asks the panel for the order's payment state and updates the card payment view.
internal class ShopActivityPollCardPayment1(private val order: JSONObject, private val payToken: String, private val activity: ShopActivity) : () -> Unit {
            override fun invoke() {
                try {
                    // This blocking call must run off the UI thread. An order without an id is
                    // sent as 0.
                    val res = PanelClient.call(
                        "getShopOrderPayment",
                        JSONObject().put("orderId", order.optInt("id", 0)).put("payToken", payToken),
                    )
                    val state = res.optString("state", "")
                    activity.runOnUiThread {
                        // The answer can arrive after the user has left the state view or cardPay
                        // was cleared; in that case it is dropped.
                        if (activity.view != ShopActivity.View2.STATE || activity.cardPay == null) return@runOnUiThread
                        when (state) {
                            "paid" -> {
                                // Removes the pending poll, so no further request is scheduled
                                // after payment succeeds.
                                activity.ui.removeCallbacks(activity.cardPoll)
                                activity.showCardDone()
                            }
                            "expired" -> {
                                activity.cardExpired = true
                                activity.paintCardNote()
                            }
                            else -> {}
                        }
                    }
                } catch (_: Exception) {
                    // Errors are ignored — the next 4s poll retries.
                }
            }
}
