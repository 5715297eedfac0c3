/*
 * Data holders that Json fills by reflection; every field is nullable with a null default, which
 * gives each class the no-argument constructor Json needs and lets missing keys stay null. Field
 * names are the server's JSON keys, snake_case included.
 */
package com.ralterix.android.repository.network.api.model

import java.io.Serializable

/**
 * Serializable so HomeFragment can put it into an intent as the goods_data extra.
 */
data class GoodsListBean(
    var id: Int? = null,
    var title: String? = null,
    var amount: String? = null,
    var cross_amount: String? = null,
    /** The cover image address. */
    var other_config: String? = null,
    var is_recommend: Int? = null,
    var pay_type: Int? = null
) : Serializable

data class GoodsTypeBean(var id: Int? = null, var name: String? = null)

/**
 * Json reads the GoodsListBean element type from this field's generic signature.
 */
data class GoodsListResponse(var list: List<GoodsListBean>? = null)

data class GoodsTypeResponse(var list: List<GoodsTypeBean>? = null)

data class OrderListBean(
    var product_title: String? = null,
    var mobile: String? = null,
    var create_time: String? = null,
    var pay_amount: String? = null
)

data class OrderListResponse(var list: List<OrderListBean>? = null)

data class CreateOrderBean(var order_no: String? = null)

/** Alipay reads [applyPayStr]; WeChat pay reads the other fields. */
data class PayData(
    var applyPayStr: String? = null,
    var appid: String? = null,
    var partnerid: String? = null,
    var prepayid: String? = null,
    var packageValue: String? = null,
    var noncestr: String? = null,
    var timestamp: String? = null,
    var sign: String? = null
)

/**
 * payData is a nested object, which Json maps by recursing into PayData.
 */
data class PayBean(var order_no: String? = null, var payData: PayData? = null)

/**
 * Returned by both login calls and kept by UserDataStore; saveMobile copies it with a new mobile.
 */
data class UserInfoBean(
    var id: Long? = null,
    var nickname: String? = null,
    var avatar: String? = null,
    var mobile: String? = null,
    var token: String? = null
)

/** The app's filing record; [link] is the page where it can be looked up. */
data class ExtraInfoBean(var record_no: String? = null, var link: String? = null)
