/*
 * Handles the one-time in-app purchase of "full_version" and asks the server whether the signed-in
 * Firebase user has already paid. Constructing a Payment opens a Play Billing connection and, once
 * setup succeeds, queries the product details, keeping them for launchPurchaseFlow and the title
 * for buildTitle. Purchase results arrive in onPurchasesUpdated, which sends each purchase through
 * activatePay to the server's confirm endpoint with a freshly refreshed ID token and then consumes
 * it. validate needs no instance: it checks a cached paid record in shared preferences first, and
 * otherwise calls the server's hasPaid endpoint. The companion's needsPayment flag is shared state
 * that both paths update.
 */
package se.bellelix.runbit.helper

import android.app.Activity
import android.content.Context
import android.util.Log
import android.widget.ImageView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import se.bellelix.runbit.Constants
import cz.msebera.android.httpclient.Header
import java.util.Date

@Suppress("unused")
class Payment(private val context: Context, val callback: PaymentListener?) :
        PurchasesUpdatedListener {

    companion object {

        /**
         * Shared by every instance and set from the queried product; while it is null, buildTitle
         * returns the bare title.
         */
        private var skuTitle: String? = null
        /**
         * Starts true and becomes false only on a fresh cache hit or a 200 from the confirm or
         * hasPaid endpoint.
         */
        var needsPayment = true

        /**
         * Sends the purchase detail to the server as the "android" form field, with the user's ID
         * token as a bearer token.
         */
        private fun onTokenReceived(payment: Payment,
                                    detail: String,
                                    task: Task<GetTokenResult>) {
            // If the token task failed, only a dialog is shown and the listener is not invoked.
            task.exception?.let {
                MaterialStyledDialog.Builder(payment.context)
                        .setTitle("Network error")
                        .setDescription(it.localizedMessage ?: "Network error")
                        .setNegativeText(2131820592)
                        .setHeaderScaleType(ImageView.ScaleType.FIT_CENTER)
                        .setCancelable(true)
                        .onNegative { _: MaterialDialog, _: DialogAction -> }
                        .show()
                return
            }

            // If the result or its token is null, no request is sent and the listener is not
            // invoked.
            task.result?.let { authToken ->
                authToken.token?.let {
                    val client = AsyncHttpClient()
                    client.addHeader("Authorization", String.format("Bearer %s", authToken.token))
                    val params = RequestParams()
                    params.add("android", detail)
                    client.post(payment.context,
                            "${Constants.serverUrl}/payment/confirm",
                            params,
                            object : AsyncHttpResponseHandler() {
                                override fun onSuccess(statusCode: Int,
                                                       headers: Array<out Header>?,
                                                       responseBody: ByteArray?) {
                                    // Only 200 clears the flag, and any other success code invokes
                                    // nothing.
                                    if (statusCode == 200) {
                                        needsPayment = false
                                        payment.callback?.invoke()
                                    }
                                }

                                override fun onFailure(statusCode: Int,
                                                       headers: Array<out Header>?,
                                                       responseBody: ByteArray?,
                                                       error: Throwable?) {
                                    // The listener is still notified on failure, with needsPayment
                                    // left as it was.
                                    payment.callback?.invoke()
                                }
                            })
                }
            }
        }

        /**
         * Only the first argument decides what is logged; the consume result passed as the second
         * argument does not affect the message.
         */
        private fun logConsumeResult(billingResult: BillingResult,
                                     result: BillingResult,
                                     s: String) {
            Log.d("bellelix",
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                        "onConsumeResponse: OK"
                    else
                        "onConsumeResponse: Failed")
        }

        /**
         * The callback always receives the same value just assigned to needsPayment, so true means
         * payment is still required.
         */
        fun validate(context: Context?, callback: PaymentCheckListener?) {
            if (context == null || callback == null) {
                return
            }
            val auth = FirebaseAuth.getInstance()
            val user = auth.currentUser
            val prefs = context.getSharedPreferences("RUNBIT_PAID", Context.MODE_PRIVATE)
            // With no signed-in user, payment is required and no network call is made.
            if (user == null) {
                needsPayment = true
                callback(true)
                return
            }
            // A cache hit needs both keys, the same uid, and an age inside the window. For
            // example, a record 100,000,000 ms old passes, while one 2 days old (172,800,000 ms)
            // falls through to the server check.
            if (prefs.contains("paid_on") && prefs.contains("paid_by")) {
                val id = prefs.getString("paid_by", "")
                val d = prefs.getLong("paid_on", 0L)
                val c = Date().time

                // A cached result is trusted for 1.4 days (in milliseconds)
                if (id == user.uid && c - d < 120_960_000L) {
                    Log.d("bellelix", "PAID checked before: ${c - d}")
                    needsPayment = false
                    callback(false)
                    return
                }
            }
            // Passing true forces a token refresh rather than using a cached token.
            user.getIdToken(true).addOnCompleteListener { authToken ->
                authToken.exception?.let {
                    MaterialStyledDialog.Builder(context)
                            .setTitle("Network error")
                            .setDescription(it.localizedMessage
                                    ?: "Network error")
                            .setNegativeText(2131820592)
                            .setHeaderScaleType(ImageView.ScaleType.FIT_CENTER)
                            .setCancelable(true)
                            .onNegative({ _: MaterialDialog, _: DialogAction ->
                                needsPayment = true
                                // On a token error, the callback runs only when the dialog's
                                // negative button is pressed.
                                callback(true)
                            })
                            .show()
                    return@addOnCompleteListener
                }

                val result = authToken.result
                if (result?.token != null) {
                    val client = AsyncHttpClient(true,
                            80,
                            443)
                    client.addHeader("Authorization",
                            String.format("Bearer %s",
                                    result.token))
                    Log.d("bellelix", "PAUD Check user: ${user.uid}")
                    client.get(context,
                            "${Constants.serverUrl}/payment/hasPaid",
                            null,
                            object : AsyncHttpResponseHandler() {
                                override fun onSuccess(statusCode: Int,
                                                       headers: Array<out Header>?,
                                                       responseBody: ByteArray?) {
                                    Log.d("bellelix", "PAUD result: $statusCode")
                                    if (statusCode == 200) {

                                        // Recording the uid and time lets later validate calls
                                        // inside the window skip the network.
                                        val editor = prefs.edit()
                                        editor.putString("paid_by", user.uid)
                                        editor.putLong("paid_on", Date().time)
                                        editor.apply()

                                        needsPayment = false
                                        callback(false)
                                    } else {
                                        needsPayment = true
                                        callback(true)
                                    }
                                }

                                // Any request failure is treated as payment still required.
                                override fun onFailure(statusCode: Int,
                                                       headers: Array<out Header>?,
                                                       responseBody: ByteArray?,
                                                       error: Throwable?) {
                                    needsPayment = true
                                    callback(true)
                                }
                            })
                } else {
                    // A missing token is treated the same as a failed check.
                    needsPayment = true
                    callback(true)
                }
            }
        }

        /**
         * Appends the product title to a string resource once the product query has filled
         * skuTitle.
         */
        fun buildTitle(context: Context): String {
            val title = context.getString(2131820551)
            return if (skuTitle != null) {
                "$title - $skuTitle"
            } else {
                title
            }
        }
    }

    /**
     * Stays null until the product query returns, and launchPurchaseFlow does nothing while it is
     * null.
     */
    private var skuDetails: SkuDetails? = null

    /**
     * Registers this object as the purchase listener, so purchase results come back through
     * onPurchasesUpdated.
     */
    private val billingClient: BillingClient =
            BillingClient.newBuilder(context)
                    .setListener(this)
                    .enablePendingPurchases()
                    .build()

    /**
     * The connection is asynchronous, so the product details may still be missing right after
     * construction.
     */
    init {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d("bellelix", "BILLING OK")
                    val skuList = ArrayList<String>()
                    skuList.add("full_version")
                    val params = SkuDetailsParams.newBuilder()
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

                    // If several products come back, the last one sets both skuTitle and
                    // skuDetails.
                    billingClient.querySkuDetailsAsync(params.build()) { _: BillingResult?, skuDetailsList: MutableList<SkuDetails>? ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            skuDetailsList?.let {
                                for (skuDetails in it) {
                                    skuTitle = skuDetails.title
                                    this@Payment.skuDetails = skuDetails
                                }
                            }
                        }
                        Log.d("bellelix", "SKU: $skuDetailsList")
                    }
                } else {
                    Log.d("bellelix", "PROBLEM")
                }
            }
        })
    }

    /**
     * Does nothing when no user is signed in; otherwise confirmation continues in onTokenReceived
     * after the token refresh.
     */
    private fun activatePay(detail: String) {
        val auth = FirebaseAuth.getInstance()
        auth.currentUser?.let { user ->
            user.getIdToken(true).addOnCompleteListener { task: Task<GetTokenResult>? ->
                onTokenReceived(this@Payment, detail, task!!)
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.responseCode) {
            // For an item that is already owned, a fixed marker string is sent in place of a
            // purchase token.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                this.activatePay("onPurchaseHistoryRestored")
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                // nothing to do when the user cancels
            }
            // Each purchase is confirmed with the server and then consumed, which lets the in-app
            // product be bought again.
            BillingClient.BillingResponseCode.OK -> {
                if (purchases != null) {
                    for (purchase in purchases) {
                        val purchaseToken = purchase.purchaseToken
                        this.activatePay(purchaseToken)
                        val consumeParams = ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)
                                .build()
                        billingClient.consumeAsync(consumeParams) { b, s ->
                            logConsumeResult(billingResult, b, s)
                        }

                    }
                }
            }
            else -> {
                // Any other response code only shows an error dialog.
                MaterialStyledDialog.Builder(context)
                        .setTitle("In-App payment error!")
                        .setDescription("Please contact support")
                        .setNegativeText(2131820592)
                        .setCancelable(true)
                        .show()
            }
        }
    }


    /**
     * The context must be an Activity; a failed cast or billing call is caught and printed.
     */
    fun launchPurchaseFlow() {
        if (skuDetails == null) {
            return
        }
        try {
            val billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails!!)
                    .build()
            billingClient.launchBillingFlow(context as Activity, billingFlowParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
