/*
 * Shows one goods item passed in through the launching Intent and routes the user to either
 * purchase or customer contact. onCreate inflates the view binding and replaces the default item
 * with the serialized extra when one is present. It then calls initViewComponent, which fills the
 * price, title, image and badge views and wires the back, contact and buy clicks.
 * updatePurchaseNotes chooses fixed descriptive text by channel first and item.pay_type second,
 * and shows or hides the description and notes views. Both binding and item must be set before
 * initViewComponent runs, because every step reads them.
 */
package com.ralterix.android.wmoney.ui.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import coil.load
import com.ralterix.android.ad.core.AdLoaders
import com.ralterix.android.ad.utils.StatusBarHelper
import com.ralterix.android.repository.datastore.UserDataStore
import com.ralterix.android.repository.network.api.model.GoodsListBean
import com.ralterix.android.wmoney.R
import com.ralterix.android.wmoney.databinding.ActivityGoodsDetailsBinding
import com.ralterix.android.wmoney.extensions.gone
import com.ralterix.android.wmoney.extensions.requestStoragePermission
import com.ralterix.android.wmoney.extensions.setOnDebounceClickListener
import com.ralterix.android.wmoney.extensions.visible
import com.ralterix.android.wmoney.ui.BaseActivity
import com.ralterix.android.wmoney.utils.AgreementPolicy
import com.ralterix.android.wmoney.utils.DialogUtils
import com.ralterix.android.wmoney.utils.ImageSaveDialog
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.runBlocking
import org.koin.android.ext.android.get

/**
 * The screen is bound to a single GoodsListBean and writes nothing back to it; the buy path
 * forwards that same item to OrderInfoActivity.
 */
class GoodsDetailsActivity : BaseActivity() {

    /**
     * Assigned in onCreate before any other method touches the views; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityGoodsDetailsBinding

    /**
     * Starts as a default-constructed bean so the screen can still render when the intent carries
     * no usable extra; onCreate replaces it at most once.
     */
    var item = GoodsListBean()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarHelper.setup(this)
        binding = ActivityGoodsDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra gives null and an extra of another type fails the is-check, so in both
        // cases the default item stays in place.
        val deserializable = intent.getSerializableExtra("goods_data")
        if (deserializable is GoodsListBean) {
            item = deserializable
        }
        // Runs last because every view it fills reads item, which must already hold the extra.
        initViewComponent()
    }

    private fun initViewComponent() {
        // Ad loading starts before any view is filled, with this activity passed as the host.
        AdLoaders.loadAd(this)
        // 返回按钮
        binding.ivBack.setOnDebounceClickListener {
            // finish closes only this screen, returning to whatever activity is below it in the
            // back stack.
            finish()
        }
        binding.tvMoney.text = "¥${item.amount} 立即购买"
        binding.tvAmount.text = item.amount
        binding.tvCrossAmount.apply {
            text = "¥${item.cross_amount}"
            // OR-ing the flag keeps the view's existing paint flags and adds only the
            // strike-through, so the original price shows crossed out.
            paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }
        binding.tvTitle.text = item.title
        // other_config is handed to Coil as the image source; the load runs asynchronously and
        // fills ivImg when it completes.
        binding.ivImg.load(item.other_config)

        // Only an is_recommend of 1 selects the recommend background; any other number takes the
        // normal one, and a null value reaches the elvis branch, which also sets the normal one.
        item.is_recommend?.let { isRecommend ->
            binding.viewRecommend.setBackgroundResource(
                if (isRecommend == 1) {
                    R.drawable.bg_goods_recommend
                } else {
                    R.drawable.bg_goods_normal
                }
            )
        } ?: binding.viewRecommend.setBackgroundResource(R.drawable.bg_goods_normal)
        // 调整 使用须知
        updatePurchaseNotes()

        // 点击联系客服
        binding.tvServer.setOnDebounceClickListener {

            // Channel A shows a contact dialog whose action first asks for storage permission and
            // then saves the bundled contact image to the gallery; every other channel opens
            // ContactServiceActivity instead.
            if (AgreementPolicy.isChannelA()) {
                DialogUtils.showContactServiceDialog(this) {
                    requestStoragePermission {
                        // The boolean passed back by the save dialog decides which of the two
                        // toasts appears.
                        ImageSaveDialog(this).show(R.mipmap.img_contact_service) { isSuccess ->
                            if (isSuccess) {
                                showToast("已保存到手机相册")
                            } else {
                                showToast("图片保存失败")
                            }
                        }
                    }
                }
            } else {
                startActivity(Intent(this, ContactServiceActivity::class.java))
            }

        }

        // 点击购买
        binding.tvMoney.setOnDebounceClickListener {
            // Reads only the first emission of the user flow, blocking until it arrives;
            // firstOrNull gives null when the flow completes without emitting, and that is treated
            // as logged out.
            val user = runBlocking {
                // UserDataStore is resolved from Koin on every click rather than being held in a
                // field.
                get<UserDataStore>().userInfoFlow().firstOrNull()
            }
            // Three cases lead to the login screen: no stored user, a null mobile, or a mobile
            // whose length is not 11. For example, a 10-character mobile goes to login, while an
            // 11-character one opens the order screen.
            if (user == null) {
                startActivity(Intent(this, UserLoginActivity::class.java))
            } else {
                user.mobile?.let {
                    if (it.length == 11) {
                        startActivity(Intent(this, OrderInfoActivity::class.java).apply {
                            // The order screen receives the current item under the same
                            // "goods_data" key that this screen reads in onCreate.
                            putExtra("goods_data", item)
                        })
                    } else {
                        startActivity(Intent(this, UserLoginActivity::class.java))
                    }
                } ?: startActivity(Intent(this, UserLoginActivity::class.java))
            }
        }
    }

    // 根据商品类型设置商品说明、使用须知和温馨提示
    fun updatePurchaseNotes() {
        // The channel checks run in the order A, B, C, so only the first one that is true takes
        // effect. Each branch then switches on item.pay_type, and any value its numbered cases
        // don't match falls to that branch's else.
        if (AgreementPolicy.isChannelA()) {
            // In channel A only pay_type 1 gets its own text, and every other value shows the else
            // text. This branch never changes tvPurchaseNotes visibility, so that view keeps
            // whatever state it already had.
            when (item.pay_type) {
                1 -> {
                    binding.tvGoodsInfo.text = "商品名称:高德打车代金券\n" +
                            "充值方式:自动充值，请填写绑定高德地图的手机号\n" +
                            "适用平台:高德地图APP\n" +
                            "有效期说明:有效期7天，自充值成功日算起，打车券上会注明“有效期”，该券仅能在注明的有效期内使用。"

                    // tvDes is hidden because this type has no highlighted limit line.
                    binding.tvDes.gone()

                    binding.tvPurchaseNotes.text =
                        "1、本券仅限在高德地图中使用，可抵扣高德打车费用仅限在高德打车时使用指定车型时抵扣车费(特价车、特快车、出租车不可用):\n" +
                                "2、可在出行卡优惠后叠加使用，同一订单同类型券最多可使用一张，不同类型券可看加使用:同一订单最多可使用3张优惠券，每日最多使用8张券:\n" +
                                "3、该券仅限在高德地图端内打车时使用，适用于高德地图内全部打车运力(出租车除外)\n" +
                                "4、券默认使用顺序:单张抵扣优先使用最优惠的券;多张抵扣，优先核销品牌专享券、其次核销高德平台券，最后核销打车「等优惠」券，同样券金额下优先使用更临近有效期的券:\n" +
                                "5、除打车「等优惠」券外，仅当打车订单创建前获取的券方可于该订单中使用;\n" +
                                "6、本券支持高德地图v8.1.6及以上版本使用，仅限一次性使用，不可拆分，不可转让，不可提现;对券的使用等有任何疑问可以拨打高德地图客服电话:400-880-2252:\n" +
                                "7、如有其他限制，实际使用以高德打车官方规定为准。"

                    binding.tvTips.text = "1、本产品为虚拟商品，一经付款，无法办理退款退货，\n" +
                            "2、充值前请核对充值号码，切勿填错手机号，如充错责任自行承担。"

                }

                else -> {

                    binding.tvGoodsInfo.text = "商品名称：美团外卖通用红包券\n" +
                            "充值方式：自动充值，填写登录美团外卖APP的手机号\n" +
                            "适用平台：美团外卖APP\n" +
                            "有效期说明：充值成功后有效期30天，请在有效期内使用过期失效。"

                    // The searched phrase must stay inside the sentence; otherwise indexOf returns
                    // -1 and setSpan rejects the range. Worked indexes: the phrase follows the six
                    // characters "1、每个用户", so start is 6; the phrase is 6 characters long, so end
                    // is 12 and characters 6 through 11 are colored.
                    val span = SpannableString("1、每个用户一天限购5次，且一个订单仅限使用一张抵用券，不找零、不提现不得转售，逾期作废。")
                    val start = span.indexOf("一天限购5次")
                    val end = start + "一天限购5次".length
                    // The INCLUSIVE_EXCLUSIVE flag only matters when text is inserted at the
                    // span's edges, and the text of this SpannableString never changes after
                    // creation.
                    span.setSpan(
                        ForegroundColorSpan(Color.parseColor("#FFFF1515")),
                        start,
                        end,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    binding.tvDes.text = span

                    // visible() makes the highlighted line show whatever the view's starting
                    // visibility is, since other pay types hide this same view.
                    binding.tvDes.visible()

                    binding.tvPurchaseNotes.text =
                        "2、成功下单后即作废，申请退款后无法退还。\n" +
                                "3、无法使用请致电美团网客服电话：10107888（周一至周日10:00-18:00，节假日除外）。\n" +
                                "4、使用时请注意规则限制（限支持优惠券使用的支业务，限外卖类目）。\n" +
                                "5、实际使用以美团外卖官方规定为准。"


                    binding.tvTips.text = "1、不支持第三方账号充值，充值前请核对充值号码，切勿填错手机号，如充错，责任自行承担。\n" +
                            "2、卡券为虚拟商品，一经售出暂不支持退款。\n" +
                            "3、查看方式：充值成功后，可进入美团外卖-我的红包中查看。\n" +
                            "4、最晚24小时内到账，如未到账请联系客服"
                }
            }
        } else if (AgreementPolicy.isChannelB()) {
            // Channel B gives pay_type 2 its own case and sends every other value, including 3, to
            // a third text. Unlike channel A, it sets tvPurchaseNotes visibility in every case.
            when (item.pay_type) {
                1 -> {
                    binding.tvGoodsInfo.text = "高德打车代金券\n" +
                            "充值方式:自动充值，请填写绑定高德地图的手机号适用平台:高德地图APP\n" +
                            "有效期说明:有效期7天，自充值成功日算起，打车券上会注明“有效期”，该券仅能在注明的有效期内使用。"

                    binding.tvDes.gone()

                    binding.tvPurchaseNotes.visible()

                    binding.tvPurchaseNotes.text = "购买须知:\n" +
                            "1、本券仅限在高德地图中使用，可抵扣高德打车费用仅限在高德打车时使用指定车型时抵扣车费(特价车、特快车、出租车不可用):\n" +
                            "2、可在出行卡优惠后叠加使用，同一订单同类型券最多可使用一张，不同类型券可看加使用:同一订单最多可使用3张优惠券，每日最多使用8张券:\n" +
                            "3、该券仅限在高德地图端内打车时使用，适用于高德地图内全部打车运力(出租车除外)\n" +
                            "4、券默认使用顺序:单张抵扣优先使用最优惠的券;多张抵扣，优先核销品牌专享券、其次核销高德平台券，最后核销打车「等优惠」券，同样券金额下优先使用更临近有效期的券\n" +
                            "5、除打车「等优惠」券外，仅当打车订单创建前获取的可于该订单中使用;\n" +
                            "6、本券支持高德地图v8.1.6及以上版本使用，仅限一次性使用，不可拆分，不可转让，不可提现;对券的使用等有任何疑问可以拨打高德地图客服电话:400-880-2252:\n" +
                            "7、如有其他限制，实际使用以高德打车官方规定为准。"

                    binding.tvTips.text = "温馨提示:\n" +
                            "1、本产品为虚拟商品，一经付款，无法办理退款退货，" +
                            "2、充值前请核对充值号码，切勿填错手机号，如充错责任自行承担。"
                }

                2 -> {
                    binding.tvGoodsInfo.text = "商品名称：美团外卖通用红包券\n" +
                            "充值方式：自动充值，填写登录美团外卖APP的手机号\n" +
                            "适用平台：美团外卖APP\n" +
                            "有效期说明：充值成功后有效期30天，请在有效期内使用过期失效。"

                    val span = SpannableString("1、每个用户一天限购5次，且一个订单仅限使用一张抵用券，不找零、不提现不得转售，逾期作废。")
                    val start = span.indexOf("一天限购5次")
                    val end = start + "一天限购5次".length
                    // "#FF1515" is the six-digit form, which Color.parseColor treats as fully
                    // opaque, so it yields the same color int as the eight-digit "#FFFF1515" used
                    // in the other branches.
                    span.setSpan(
                        ForegroundColorSpan(Color.parseColor("#FF1515")),
                        start,
                        end,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    binding.tvDes.text = span

                    binding.tvDes.visible()

                    binding.tvPurchaseNotes.visible()

                    binding.tvPurchaseNotes.text =
                        "2、成功下单后即作废，申请退款后无法退还。\n" +
                                "3、无法使用请致电美团网客服电话：10107888（周一至周日10:00-18:00，节假日除外）。\n" +
                                "4、使用时请注意规则限制（限支持优惠券使用的支业务，限外卖类目）。\n" +
                                "5、实际使用以美团外卖官方规定为准。"

                    binding.tvTips.text =
                        "1、不支持第三方账号充值，充值前请核对充值号码，切勿填错手机号，如充错，责任自行承担。\n" +
                                "2、卡券为虚拟商品，一经售出暂不支持退款。\n" +
                                "3、查看方式：充值成功后，可进入美团外卖-我的红包中查看。\n" +
                                "4、最晚24小时内到账，如未到账请联系客服"
                }

                else -> {
                    binding.tvGoodsInfo.text = "商品名称：网易云音乐黑胶会员\n" +
                            "充值方式：自动充值，填写登录网易云音乐时绑定的手机号\n" +
                            "适用平台：网易云音乐 \n" +
                            "APP有效期说明：有效期自购买之日算起，过期即失效。"

                    // Both the description and notes views are hidden, leaving only goods info and
                    // tips for this type.
                    binding.tvDes.gone()

                    binding.tvPurchaseNotes.gone()

                    binding.tvTips.text =
                        "1、不支持第三方账号充值，充值前请核对充值号码，切勿填错手机号，如充错，责任自行承担。\n" +
                                "2、卡券为虚拟商品，一经售出暂不支持退款。\n" +
                                "3、查看方式：充值成功后，可进入美团外卖-我的红包中查看。\n" +
                                "4、最晚24小时内到账，如未到账请联系客服"
                }
            }

        } else if (AgreementPolicy.isChannelC()) {
            // Channel C splits types 1 to 4 into separate cases. Any other value sets only the
            // highlighted tvDes line and leaves goods info, notes and tips as they were.
            when (item.pay_type) {
                1 -> {
                    binding.tvGoodsInfo.text = "高德打车代金券\n" +
                            "充值方式:自动充值，请填写绑定高德地图的手机号适用平台:高德地图APP\n" +
                            "有效期说明:有效期7天，自充值成功日算起，打车券上会注明“有效期”，该券仅能在注明的有效期内使用。"

                    binding.tvDes.gone()

                    binding.tvPurchaseNotes.visible()

                    binding.tvPurchaseNotes.text = "购买须知:\n" +
                            "1、本券仅限在高德地图中使用，可抵扣高德打车费用仅限在高德打车时使用指定车型时抵扣车费(特价车、特快车、出租车不可用):\n" +
                            "2、可在出行卡优惠后叠加使用，同一订单同类型券最多可使用一张，不同类型券可看加使用:同一订单最多可使用3张优惠券，每日最多使用8张券:\n" +
                            "3、该券仅限在高德地图端内打车时使用，适用于高德地图内全部打车运力(出租车除外)\n" +
                            "4、券默认使用顺序:单张抵扣优先使用最优惠的券;多张抵扣，优先核销品牌专享券、其次核销高德平台券，最后核销打车「等优惠」券，同样券金额下优先使用更临近有效期的券\n" +
                            "5、除打车「等优惠」券外，仅当打车订单创建前获取的可于该订单中使用;\n" +
                            "6、本券支持高德地图v8.1.6及以上版本使用，仅限一次性使用，不可拆分，不可转让，不可提现;对券的使用等有任何疑问可以拨打高德地图客服电话:400-880-2252:\n" +
                            "7、如有其他限制，实际使用以高德打车官方规定为准。"

                    binding.tvTips.text = "温馨提示:\n" +
                            "1、本产品为虚拟商品，一经付款，无法办理退款退货，" +
                            "2、充值前请核对充值号码，切勿填错手机号，如充错责任自行承担。"

                }

                2 -> {
                    binding.tvGoodsInfo.text = "商品名称：美团外卖通用红包券\n" +
                            "充值方式：自动充值，填写登录美团外卖APP的手机号\n" +
                            "适用平台：美团外卖APP\n" +
                            "有效期说明：充值成功后有效期30天，请在有效期内使用过期失效。"

                    val span = SpannableString("1、每个用户一天限购5次，且一个订单仅限使用一张抵用券，不找零、不提现不得转售，逾期作废。")
                    val start = span.indexOf("一天限购5次")
                    val end = start + "一天限购5次".length
                    span.setSpan(
                        ForegroundColorSpan(Color.parseColor("#FF1515")),
                        start,
                        end,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    binding.tvDes.text = span

                    binding.tvDes.visible()

                    binding.tvPurchaseNotes.visible()

                    binding.tvPurchaseNotes.text =
                        "2、成功下单后即作废，申请退款后无法退还。\n" +
                                "3、无法使用请致电美团网客服电话：10107888（周一至周日10:00-18:00，节假日除外）。\n" +
                                "4、使用时请注意规则限制（限支持优惠券使用的支业务，限外卖类目）。\n" +
                                "5、实际使用以美团外卖官方规定为准。"

                    binding.tvTips.text =
                        "1、不支持第三方账号充值，充值前请核对充值号码，切勿填错手机号，如充错，责任自行承担。\n" +
                                "2、卡券为虚拟商品，一经售出暂不支持退款。\n" +
                                "3、查看方式：充值成功后，可进入美团外卖-我的红包中查看。\n" +
                                "4、最晚24小时内到账，如未到账请联系客服"

                }

                3 -> {
                    binding.tvGoodsInfo.text = "商品名称：网易云音乐黑胶会员\n" +
                            "充值方式：自动充值，填写登录网易云音乐时绑定的手机号\n" +
                            "适用平台：网易云音乐 \n" +
                            "APP有效期说明：有效期自购买之日算起，过期即失效。"

                    binding.tvDes.gone()

                    binding.tvPurchaseNotes.gone()

                    binding.tvTips.text =
                        "1、不支持第三方账号充值，充值前请核对充值号码，切勿填错手机号，如充错，责任自行承担。\n" +
                                "2、卡券为虚拟商品，一经售出暂不支持退款。\n" +
                                "3、查看方式：充值成功后，可进入美团外卖-我的红包中查看。\n" +
                                "4、最晚24小时内到账，如未到账请联系客服"
                }

                4 -> {
                    binding.tvGoodsInfo.text = "商品名称：芒果TV VIP会员\n" +
                            "充值方式：自动充值，填写绑定芒果TV的手机号\n" +
                            "适用平台：手机、电脑、平板 \n" +
                            "有效期说明：有效期自购买之日算起，过期即失效"

                    // Here tvDes carries plain multi-line text instead of the highlighted span.
                    // Its visibility is not set, so whether it shows depends on the view's current
                    // state.
                    binding.tvDes.text = "1、仅支持在中国境内使用。\n" +
                            "2.芒果TV会员账号只允许在5台设备上使用，但不能同一时间在2合以上设备上观右。\n" +
                            "3.本会员不支持SVIP剧场、热攝剧集SVIP集内容，如需请购头对应SVIP会员。"

                    binding.tvPurchaseNotes.gone()

                    binding.tvTips.text =
                        "1、请填写充值的手机号码，不支持第三方账号充值。充值前请核对充值号码，切勿填错手机号，如充错，责任自行承担。\n" +
                                "2、会员服务为虚拟产品，一经售出暂不支持退款。\n" +
                                "3，查看方式：充值成功后，请登录芒果TV官网（mgtv.com）查询您的会员状态和有效期。"
                }

                else -> {
                    val span = SpannableString("1、每个用户一天限购5次，且一个订单仅限使用一张抵用券，不找零、不提现不得转售，逾期作废。")
                    val start = span.indexOf("一天限购5次")
                    val end = start + "一天限购5次".length
                    span.setSpan(
                        ForegroundColorSpan(Color.parseColor("#FFFF1515")),
                        start,
                        end,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    binding.tvDes.text = span
                }
            }
        } else {
            // When no channel check matches, only the highlighted tvDes line is set; goods info,
            // notes and tips keep their current text, and no visibility is changed.
            val span = SpannableString("1、每个用户一天限购5次，且一个订单仅限使用一张抵用券，不找零、不提现不得转售，逾期作废。")
            val start = span.indexOf("一天限购5次")
            val end = start + "一天限购5次".length
            span.setSpan(
                ForegroundColorSpan(Color.parseColor("#FFFF1515")),
                start,
                end,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            binding.tvDes.text = span
        }
    }
}
