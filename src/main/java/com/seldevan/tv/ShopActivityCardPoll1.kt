/*
 * A Runnable that polls the card payment and then re-posts itself on the activity's handler every
 * 4000 ms.
 */
package com.seldevan.tv

// Polls the card payment every 4s while the card payment state is shown.
internal class ShopActivityCardPoll1(private val activity: ShopActivity) : Runnable {
        override fun run() {
            activity.pollCardPayment()
            // Stops rescheduling once the view leaves STATE or cardPay becomes null.
            if (activity.view == ShopActivity.View2.STATE && activity.cardPay != null) {
                activity.ui.postDelayed(this, 4000)
            }
        }
}
