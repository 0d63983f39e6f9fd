/*
 * The room shop. Products come from the feed's shop list; a row click adds one to the basket and
 * the total is repainted. The order button sends the basket to the panel with placeShopOrder and
 * switches to the card payment state, whose payment is then polled with getShopOrderPayment every
 * 4000 ms through cardPoll until it is paid or expired. Leaving the screen stops the poll.
 */
package com.seldevan.tv

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

class ShopActivity : TvActivity() {

    enum class Screen { LIST, STATE }

    var screen = Screen.LIST
    // The placed order while its card payment is shown; null otherwise.
    var cardPay: JSONObject? = null
    var cardExpired = false
    val ui = Handler(Looper.getMainLooper())

    private lateinit var status: TextView
    private lateinit var list: ListView
    private lateinit var total: TextView
    private lateinit var orderBtn: Button
    private lateinit var cardNote: TextView
    private var products = listOf<ShopProduct>()
    // Product id -> quantity in the basket.
    private val basket = linkedMapOf<Int, Int>()

    // Polls the card payment every 4s while the card payment state is shown.
    val cardPoll: Runnable = object : Runnable {
        override fun run() {
            pollCardPayment()
            // Stops rescheduling once the screen leaves STATE or cardPay becomes null.
            if (screen == Screen.STATE && cardPay != null) ui.postDelayed(this, 4000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop)
        status = findViewById(R.id.shopStatus)
        list = findViewById(R.id.shopList)
        total = findViewById(R.id.shopTotal)
        orderBtn = findViewById(R.id.shopOrderBtn)
        cardNote = findViewById(R.id.shopCardNote)

        list.setOnItemClickListener { _, _, position, _ ->
            val p = products.getOrNull(position) ?: return@setOnItemClickListener
            if (screen != Screen.LIST) return@setOnItemClickListener
            basket[p.id] = (basket[p.id] ?: 0) + 1
            paintList()
        }
        orderBtn.setOnClickListener {
            if (screen != Screen.LIST) return@setOnClickListener
            if (basket.isEmpty()) { status.text = "Your basket is empty — pick something first."; return@setOnClickListener }
            val items = JSONArray()
            basket.forEach { (id, qty) -> items.put(JSONObject().put("productId", id).put("qty", qty)) }
            status.text = "Placing your order…"
            placeOrder(items, { }, { })
        }

        status.text = "Loading the shop…"
        FeedCache.get(true, { feed ->
            products = FeedCache.shopProducts(feed)
            status.text = if (products.isEmpty()) "The shop has nothing to offer right now." else ""
            paintList()
        }, { msg -> status.text = msg })
    }

    private fun price(cents: Int, currency: String) = "%s %d.%02d".format(currency, cents / 100, cents % 100)

    private fun paintList() {
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, products.map { p ->
            val qty = basket[p.id] ?: 0
            "${p.name} — ${price(p.priceCents, p.currency)}" + if (qty > 0) "  × $qty" else ""
        })
        val cents = products.sumOf { (basket[it.id] ?: 0) * it.priceCents }
        total.text = "Total: " + price(cents, products.firstOrNull()?.currency ?: "USD")
    }

    /**
     * Sends the basket to the panel. On success the card payment state is shown and its poll
     * started before [done] runs; a refusal shows its message and goes to [error].
     */
    fun placeOrder(items: JSONArray, done: (JSONObject) -> Unit, error: (String) -> Unit) {
        PanelClient.runAsync {
            try {
                val res = PanelClient.call("placeShopOrder",
                    JSONObject().put("items", items).put("roomNumber", Prefs.roomNumber))
                val order = res.optJSONObject("order") ?: JSONObject()
                order.put("payToken", res.optString("payToken", ""))
                runOnUiThread {
                    basket.clear()
                    screen = Screen.STATE
                    cardPay = order
                    cardExpired = false
                    status.text = "Order ${order.optInt("id", 0)} placed."
                    paintCardNote()
                    ui.post(cardPoll)
                    done(order)
                }
            } catch (e: PanelException) {
                runOnUiThread { status.text = e.message; error(e.message ?: "") }
            }
        }
    }

    /** Asks the panel for the order's payment state off the UI thread and updates the card view. */
    fun pollCardPayment() {
        val order = cardPay ?: return
        val payToken = order.optString("payToken", "")
        PanelClient.runAsync {
            try {
                // An order without an id is sent as 0.
                val res = PanelClient.call(
                    "getShopOrderPayment",
                    JSONObject().put("orderId", order.optInt("id", 0)).put("payToken", payToken),
                )
                val state = res.optString("state", "")
                runOnUiThread {
                    // The answer can arrive after the user has left the state view or cardPay
                    // was cleared; in that case it is dropped.
                    if (screen != Screen.STATE || cardPay == null) return@runOnUiThread
                    when (state) {
                        "paid" -> {
                            // Removes the pending poll, so no further request is scheduled
                            // after payment succeeds.
                            ui.removeCallbacks(cardPoll)
                            showCardDone()
                        }
                        "expired" -> {
                            cardExpired = true
                            paintCardNote()
                        }
                        else -> {}
                    }
                }
            } catch (_: Exception) {
                // Errors are ignored — the next 4s poll retries.
            }
        }
    }

    fun paintCardNote() {
        cardNote.text = if (cardExpired)
            "This payment link has expired. Please place the order again or call reception."
        else "Pay by card at the link on your order — this screen updates once it is paid."
        if (cardExpired) { cardPay = null; screen = Screen.LIST; paintList() }
    }

    fun showCardDone() {
        cardPay = null
        screen = Screen.LIST
        cardNote.text = "Paid — thank you! Your order is on its way."
        paintList()
    }

    override fun onPause() {
        super.onPause()
        ui.removeCallbacks(cardPoll)
    }

    override fun onResume() {
        super.onResume()
        if (screen == Screen.STATE && cardPay != null) ui.post(cardPoll)
    }
}
