/*
 * A callback that takes a JSON object and does nothing with it.
 */
package com.seldevan.tv

import org.json.JSONObject

internal object ShopActivityPlaceOrder111 : (JSONObject) -> Unit {
            override fun invoke(it: JSONObject) { }
}
