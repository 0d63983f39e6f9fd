/*
 * Maps a catalog JSON object to a ShopProduct. Absent fields fall back: id and price to 0,
 * currency to "USD", and the other strings to empty.
 */
package com.seldevan.tv

import org.json.JSONObject

/** One item in the shop catalog. */
data class ShopProduct(
    val id: Int,
    val name: String,
    val imageUrl: String,
    val priceCents: Int,
    val currency: String,
    val category: String,
    val stock: Int,
) {
    companion object {
        /**
         * Stock falls back to -1 rather than 0, so a missing count stays distinct from a real zero
         * stock.
         */
        fun fromJson(o: JSONObject) = ShopProduct(
            id = o.optInt("id", 0),
            name = o.optString("name", ""),
            imageUrl = o.optString("imageUrl", ""),
            priceCents = o.optInt("priceCents", 0),
            currency = o.optString("currency", "USD"),
            category = o.optString("category", ""),
            stock = o.optInt("stock", -1),
        )
    }
}
