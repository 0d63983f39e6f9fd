/*
 * A callback that takes a string and does nothing with it.
 */
package com.seldevan.tv

internal object ShopActivityPlaceOrder112 : Function1<String, Unit> {
            override fun invoke(it: String) { }
}
