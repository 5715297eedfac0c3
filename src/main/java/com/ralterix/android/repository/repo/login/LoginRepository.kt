/*
 * Wraps each server endpoint in a suspend function that builds the request, runs it on the IO
 * dispatcher and turns the response envelope into an ApiResult. Successful login calls save the
 * user to UserDataStore and SessionManager, and successful logout or cancel calls clear both; a
 * failure leaves the session as it was. Every exception, from a malformed URL to an unreadable
 * body or a parse callback that throws, becomes a Failure with no message.
 */
package com.ralterix.android.repository.repo.login

import com.ralterix.android.repository.datastore.UserDataStore
import com.ralterix.android.repository.network.ApiError
import com.ralterix.android.repository.network.ApiResult
import com.ralterix.android.repository.network.Json
import com.ralterix.android.repository.network.api.model.CreateOrderBean
import com.ralterix.android.repository.network.api.model.ExtraInfoBean
import com.ralterix.android.repository.network.api.model.GoodsListResponse
import com.ralterix.android.repository.network.api.model.GoodsTypeResponse
import com.ralterix.android.repository.network.api.model.OrderListResponse
import com.ralterix.android.repository.network.api.model.PayBean
import com.ralterix.android.repository.network.api.model.UserInfoBean
import com.ralterix.android.wmoney.utils.setting
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import session.SessionManager

/**
 * The app's calls to its server at the setting `baseUrl`. Each answer is `{code, msg, data}`;
 * code 0 is success, any other code fails with msg.
 */
class LoginRepository(private val dataStore: UserDataStore) {
    /**
     * One client serves every call, so its connection pool is shared between them.
     */
    private val client = OkHttpClient()

    /**
     * The form is non-null, so this is a POST; the parse lambda ignores data, so success means
     * only that code was 0.
     */
    suspend fun sendVerifyCode(tel: String): ApiResult<Unit> =
        call("sms/send", mapOf("mobile" to tel)) { }

    suspend fun login(phone: String, code: String): ApiResult<UserInfoBean> =
        keepUser(call("user/login", mapOf("mobile" to phone, "code" to code)) { user(it) })

    suspend fun touristLogin(): ApiResult<UserInfoBean> =
        keepUser(call("user/tourist", emptyMap()) { user(it) })

    /**
     * An empty map is still a non-null form, so logout and cancelAccount are POSTs with empty
     * bodies.
     */
    suspend fun logout(): ApiResult<Unit> = dropUser(call("user/logout", emptyMap()) { })

    suspend fun cancelAccount(): ApiResult<Unit> = dropUser(call("user/cancel", emptyMap()) { })

    /**
     * No form makes this a GET; the !! makes a success without a data object throw inside call,
     * which reports it as a Failure with no message.
     */
    suspend fun fetchOrders(): ApiResult<OrderListResponse> =
        call("order/list") { Json.fromJson(it!!, OrderListResponse::class.java) }

    suspend fun getCreateOrder(goodsId: String, mobile: String, payType: Int): ApiResult<CreateOrderBean> =
        call("order/create", mapOf("goodsId" to goodsId, "mobile" to mobile, "payType" to payType.toString())) {
            Json.fromJson(it!!, CreateOrderBean::class.java)
        }

    suspend fun createPay(orderNo: String, payType: String): ApiResult<PayBean> =
        call("order/pay", mapOf("orderNo" to orderNo, "payType" to payType)) { Json.fromJson(it!!, PayBean::class.java) }

    suspend fun fetchGoodsTypes(): ApiResult<GoodsTypeResponse> =
        call("goods/types") { Json.fromJson(it!!, GoodsTypeResponse::class.java) }

    /**
     * The type id goes into the query string, e.g. type=3.
     */
    suspend fun fetchGoods(typeId: Int): ApiResult<GoodsListResponse> =
        call("goods/list", query = mapOf("type" to typeId.toString())) { Json.fromJson(it!!, GoodsListResponse::class.java) }

    suspend fun fetchExtraInfo(projectId: String, appClient: String): ApiResult<ExtraInfoBean> =
        call("app/extra", query = mapOf("projectId" to projectId, "appClient" to appClient)) {
            Json.fromJson(it!!, ExtraInfoBean::class.java)
        }

    /**
     * Shared by both login calls; a missing data object fails the call the same way as in the
     * fetch methods.
     */
    private fun user(data: JSONObject?) = Json.fromJson(data!!, UserInfoBean::class.java)

    /**
     * Runs on the caller's dispatcher after call returns; App.onCreate logs SessionManager in from
     * this store on the next start.
     */
    private fun keepUser(result: ApiResult<UserInfoBean>) = result.also {
        if (it is ApiResult.Success) {
            dataStore.saveUser(it.data)
            SessionManager.login(it.data)
        }
    }

    /**
     * Only a success clears the local user, so a failed logout keeps the user logged in on the
     * device.
     */
    private fun dropUser(result: ApiResult<Unit>) = result.also {
        if (it is ApiResult.Success) {
            dataStore.clear()
            SessionManager.clear()
        }
    }

    /** A POST with [form] as its body, or a GET with [query] when there is no form. */
    private suspend fun <T> call(
        path: String,
        form: Map<String, String>? = null,
        query: Map<String, String> = emptyMap(),
        parse: (JSONObject?) -> T
    ): ApiResult<T> = withContext(Dispatchers.IO) {
        try {
            // Trailing slashes are trimmed from baseUrl so exactly one slash joins it to path; a
            // malformed base makes toHttpUrl throw, which the catch turns into a Failure.
            val url = "${setting("baseUrl").trimEnd('/')}/$path".toHttpUrl().newBuilder()
            query.forEach { (key, value) -> url.addQueryParameter(key, value) }
            val request = Request.Builder().url(url.build())
            // The token header is sent only when SessionManager has a token.
            SessionManager.token()?.let { request.header("token", it) }
            // Without a form the builder keeps its default method, GET.
            if (form != null) {
                request.post(FormBody.Builder().apply { form.forEach { (key, value) -> add(key, value) } }.build())
            }
            // execute blocks, which is why the whole call runs on Dispatchers.IO; use closes the
            // response afterwards. The HTTP status is not checked, only the body's code.
            client.newCall(request.build()).execute().use { response ->
                val json = JSONObject(response.body!!.string())
                // A missing code, or one that can't be read as a number, falls back to -1 and so
                // fails.
                if (json.optInt("code", -1) == 0) {
                    ApiResult.Success(parse(json.optJSONObject("data")))
                } else {
                    // A missing or empty msg becomes a null errorMessage, so callers show their
                    // own fallback text.
                    ApiResult.Failure(ApiError(json.optString("msg").ifEmpty { null }))
                }
            }
        } catch (e: Exception) {
            // Network errors, a null or non-JSON body and parse errors all end here, without a
            // message.
            ApiResult.Failure(ApiError(null))
        }
    }
}
