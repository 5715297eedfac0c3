/*
 * Drives the goods flow of the app under Robolectric: the home tab's category and goods lists, the
 * goods details screen, paying an order with Alipay or WeChat, and the order list. Each test
 * builds real activities, passes a GoodsListBean under the intent extra "goods_data", then taps
 * views and checks texts, drawables, toasts and the next started activity. Options such as
 * variant, channel, flavor and vip are set with setting before the screen that depends on them is
 * opened. Login state comes from the shared repository through touristLogin or loginPhone, and it
 * decides which screen a purchase tap leads to.
 */
package com.ralterix.android.wmoney

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alipay.sdk.app.PayTask
import com.ralterix.android.repository.network.api.model.GoodsListBean
import com.ralterix.android.wmoney.ui.MainActivity
import com.ralterix.android.wmoney.ui.activity.ContactServiceActivity
import com.ralterix.android.wmoney.ui.activity.GoodsDetailsActivity
import com.ralterix.android.wmoney.ui.activity.MyOrderActivity
import com.ralterix.android.wmoney.ui.activity.OrderInfoActivity
import com.ralterix.android.wmoney.ui.activity.UserLoginActivity
import com.ralterix.android.wmoney.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import recycler.DefaultDecoration

class GoodsTest : AppTest() {
    /**
     * Shared fixture: id 101, its name and the prices "9.90" and "20.00" recur in the assertions
     * below, and copies with another pay_type or id drive the other branches.
     */
    private val taxi = GoodsListBean(101, "高德打车代金券 20元", "9.90", "20.00", "", 1, 1)

    /**
     * Builds, creates, starts and resumes activity A with goods under "goods_data", the fixture by
     * default or null for screens that need none, then idles so work posted during setup has run
     * before any assertion.
     */
    private inline fun <reified A : Activity> open(goods: GoodsListBean? = taxi) = Robolectric.buildActivity(
        A::class.java, Intent().putExtra("goods_data", goods)
    ).setup().get().also { idle() }

    private fun Activity.text(id: Int) = view<TextView>(id).text.toString()
    /**
     * Class name of the next activity this one started, or null when nextStarted gives none.
     */
    private fun started(activity: Activity) = nextStarted(activity)?.component?.className
    /**
     * The !! throws when the row at that position has no bound view holder yet, so callers wait
     * for the adapter to fill first.
     */
    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Registers a package with this name and one signature in Robolectric's package manager,
     * reached through the Koin-provided Context; after it, the payment tests expect the
     * app-missing toasts to give way to the real payment path.
     */
    private fun install(packageName: String) =
        shadowOf(GlobalContext.get().get<android.content.Context>().packageManager).installPackage(PackageInfo().also {
            it.packageName = packageName
            it.signatures = arrayOf(android.content.pm.Signature("0a0b"))
        })

    @Test
    fun homeTabListsCategoriesAndTheirGoods() {
        // With the "other" variant the test expects exactly the three categories asserted below.
        setting("variant", "other")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Accepts the consent dialog that a first launch shows before the lists are read.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        val tabs = activity.view<RecyclerView>(R.id.rvTabs)
        val goods = activity.view<RecyclerView>(R.id.rvGoods)
        // Goods load asynchronously, so rows are read only once the adapter holds all three items
        // of the first category.
        waitUntil { goods.adapter!!.itemCount == 3 }
        assertEquals(listOf("出行", "外卖", "影音"), (0..2).map { (tabs.row(it).findViewById<TextView>(R.id.Q2)).text.toString() })
        assertTrue(tabs.row(0).findViewById<TextView>(R.id.Q2).isSelected)
        val first = goods.row(0)
        assertEquals("高德打车代金券 20元", first.findViewById<TextView>(R.id.q2).text.toString())
        assertEquals("9.90", first.findViewById<TextView>(R.id.k2).text.toString())
        // paintFlags holds several flags, so the strike-through one is tested with a bitwise and.
        assertTrue(first.findViewById<TextView>(R.id.m2).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals(R.drawable.T, shadowOf(first.findViewById<View>(R.id.i0).background).createdFromResId)
        assertEquals("广告", (goods.row(2).findViewById<android.view.ViewGroup>(R.id.Y2).getChildAt(0) as TextView).text)

        tabs.row(1).performClick()
        // A tab tap reloads the list; the first row's q2 starting with 美团 shows the second
        // category's goods have replaced the first ones.
        waitUntil { goods.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.q2)?.text?.startsWith("美团") == true }
        assertTrue(tabs.row(1).findViewById<TextView>(R.id.Q2).isSelected)
        goods.row(0).performClick()
        val intent = nextStarted(activity)!!
        assertEquals(GoodsDetailsActivity::class.java.name, intent.component!!.className)
        // The tapped row's bean travels to the details screen under "goods_data"; id 201 is the
        // first goods of the second category.
        assertEquals(201, (intent.getSerializableExtra("goods_data") as GoodsListBean).id)
    }

    @Test
    fun detailsShowTheGoodsAndRouteContactAndBuy() {
        // In channel A, tvServer opens a dialog whose positive button saves an image, and a
        // purchase tap without login opens UserLoginActivity.
        setting("channel", "A")
        var activity = open<GoodsDetailsActivity>()
        // tvMoney joins a ¥ prefix, the fixture's price 9.90 and the label text, while
        // tvCrossAmount shows the old price 20.00 struck through.
        assertEquals("¥9.90 立即购买", activity.text(R.id.tvMoney))
        assertEquals("¥20.00", activity.text(R.id.tvCrossAmount))
        assertTrue(activity.view<TextView>(R.id.tvCrossAmount).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals(R.drawable.bg_goods_recommend, shadowOf(activity.view<View>(R.id.viewRecommend).background).createdFromResId)
        assertTrue(activity.text(R.id.tvGoodsInfo).startsWith("商品名称:高德打车代金券"))
        assertEquals(View.GONE, activity.view<View>(R.id.tvDes).visibility)

        // The save asserted below is expected to succeed with this permission already granted.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        activity.view<View>(R.id.tvServer).tap()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("已保存到手机相册", toast())
        activity.view<View>(R.id.tvMoney).tap()
        assertEquals(UserLoginActivity::class.java.name, started(activity))

        // In channel B with pay_type 3, the purchase notes are hidden and tvServer opens
        // ContactServiceActivity instead of the dialog.
        setting("channel", "B")
        activity = open<GoodsDetailsActivity>(taxi.copy(pay_type = 3))
        assertEquals(View.GONE, activity.view<View>(R.id.tvPurchaseNotes).visibility)
        activity.view<View>(R.id.tvServer).tap()
        assertEquals(ContactServiceActivity::class.java.name, started(activity))
        runBlocking { repository.touristLogin() }
        activity.view<View>(R.id.tvMoney).tap()
        assertEquals("a tourist has no mobile", UserLoginActivity::class.java.name, started(activity))
        // Only after a phone login does the same tap open OrderInfoActivity, forwarding the bean
        // with every field kept, pay_type included, as the data class equality below checks.
        loginPhone()
        activity.view<View>(R.id.tvMoney).tap()
        val order = nextStarted(activity)!!
        assertEquals(OrderInfoActivity::class.java.name, order.component!!.className)
        assertEquals(taxi.copy(pay_type = 3), order.getSerializableExtra("goods_data"))
    }

    @Test
    fun orderIsPaidWithAlipayOrWechat() {
        // A tourist has no phone number, so paying stops at the phone check and its toast.
        runBlocking { repository.touristLogin() }
        var activity = open<OrderInfoActivity>()
        activity.view<View>(R.id.tvPay).tap()
        assertEquals("请输入正确的手机号", toast())

        loginPhone()
        activity = open<OrderInfoActivity>()
        // The mobile field fills in asynchronously from the logged-in user and is expected to hold
        // the number loginPhone used.
        waitUntil { activity.text(R.id.tvMobile) == "13800000001" }
        assertEquals("¥9.90", activity.text(R.id.tvAmount))
        activity.view<View>(R.id.tvPay).tap()
        // Alipay is the first choice, so the first tap reports it missing; tapping rlWx switches
        // to WeChat, shown by ivWx's checked drawable.
        assertEquals("请先安装支付宝", toast())
        activity.view<View>(R.id.rlWx).tap()
        assertEquals(R.drawable.ic_pay_checked, shadowOf(activity.view<android.widget.ImageView>(R.id.ivWx).drawable).createdFromResId)
        activity.view<View>(R.id.tvPay).tap()
        assertEquals("请先安装微信", toast())

        // With WeChat installed the request goes out, but the screen first shows the failure
        // toast; the success then has to arrive as WeChat's reply.
        install("com.tencent.mm")
        activity.view<View>(R.id.tvPay).tap()
        waitUntil { toast() == "微信支付失败" }
        // WeChat's answer, as its message channel delivers it to the app's entry activity.
        val app = activity.application
        // The started intent is taken from the shadow application and used to create
        // WXPayEntryActivity, because Robolectric records started activities without launching
        // them; errCode 0 is the WeChat SDK's success code.
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            bundle = Bundle().also {
                PayResp().apply { errCode = 0 }.toBundle(it)
                it.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
            }
        })
        Robolectric.buildActivity(WXPayEntryActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        waitUntil { dialogTitle() == "支付成功" }
        // The negative button of the success dialog is expected to finish the order screen.
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)

        install("com.eg.android.AlipayGphone")
        setting("flavor", "secondary")
        // Each pass opens a fresh order screen in the secondary flavor, sets PayTask.answer and
        // waits for its toast: null gives 支付失败 and 6001 gives 取消支付.
        for ((answer, shown) in listOf(null to "支付失败", "6001" to "取消支付")) {
            PayTask.answer = answer
            activity = open<OrderInfoActivity>()
            waitUntil { activity.text(R.id.tvMobile).length == 11 }
            activity.view<View>(R.id.tvPay).tap()
            waitUntil { toast() == shown }
        }
        // The last screen opened by the loop is reused; 9000 leads to the success dialog, whose
        // positive button opens ContactServiceActivity.
        PayTask.answer = "9000"
        activity.view<View>(R.id.tvPay).tap()
        waitUntil { dialogTitle() == "支付成功" }
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(ContactServiceActivity::class.java.name, started(activity))

        // For id 999 the test expects order creation to fail, so paying ends with 创建订单失败.
        activity = open<OrderInfoActivity>(taxi.copy(id = 999))
        waitUntil { activity.text(R.id.tvMobile).length == 11 }
        activity.view<View>(R.id.tvPay).tap()
        waitUntil { toast() == "创建订单失败" }
    }

    @Test
    fun myOrdersListsTheUsersOrders() {
        // Without a login the order list request fails with its toast.
        var activity = open<MyOrderActivity>(null)
        waitUntil { toast() == "获取订单列表失败" }

        loginPhone()
        activity = open<MyOrderActivity>(null)
        val list = activity.view<RecyclerView>(R.id.recyclerView)
        // A logged-in user with no orders sees llNoData, and the first decoration's space is 10.
        waitUntil { activity.view<View>(R.id.llNoData).visibility == View.VISIBLE }
        assertEquals(10, (list.getItemDecorationAt(0) as DefaultDecoration).space)

        // The order is created through the repository directly; after it, with vip set, the
        // reopened list is expected to hold two items with decoration space 12.
        runBlocking { repository.getCreateOrder("101", "13800000001", 2) }
        setting("vip", "true")
        activity = open<MyOrderActivity>(null)
        val rows = activity.view<RecyclerView>(R.id.recyclerView)
        waitUntil { rows.adapter!!.itemCount == 2 }
        assertEquals(12, (rows.getItemDecorationAt(0) as DefaultDecoration).space)
        val row = rows.row(0)
        assertEquals("高德打车代金券 20元", row.findViewById<TextView>(R.id.q2).text.toString())
        assertEquals("手机号：13800000001", row.findViewById<TextView>(R.id.t2).text.toString())
        assertEquals("¥9.90", row.findViewById<TextView>(R.id.k2).text.toString())

        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        row.findViewById<View>(R.id.A2).performClick()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("已保存到手机相册", toast())
        // N1 on the same row opens ContactServiceActivity.
        row.findViewById<View>(R.id.N1).performClick()
        assertEquals(ContactServiceActivity::class.java.name, started(activity))
        // Once the session is cleared, A2 no longer goes through the save dialog but opens
        // ContactServiceActivity, so its action depends on the session.
        session.SessionManager.clear()
        row.findViewById<View>(R.id.A2).performClick()
        assertEquals(ContactServiceActivity::class.java.name, started(activity))
    }
}
