/*
 * Shows an order list from LoginRepository in a RecyclerView, with an empty-state view when no
 * orders come back. onCreate inflates the binding, then initViewComponent loads an ad, sets the
 * title and back button, picks grid spacing by VIP state, attaches OrderAdapter and wires its
 * child clicks, and finally calls getOrderData. getOrderData runs the fetch on the IO dispatcher
 * inside lifecycleScope and updates the adapter and empty view afterwards. The adapter is assigned
 * before getOrderData runs, so its results have somewhere to go.
 */
package com.ralterix.android.wmoney.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.ralterix.android.ad.core.AdLoaders
import com.ralterix.android.ad.utils.StatusBarHelper
import com.ralterix.android.repository.network.ApiResult
import com.ralterix.android.repository.repo.login.LoginRepository
import com.ralterix.android.wmoney.R
import com.ralterix.android.wmoney.databinding.ActivityMyOrderBinding
import com.ralterix.android.wmoney.ui.BaseActivity
import com.ralterix.android.wmoney.ui.adapters.OrderAdapter
import com.ralterix.android.wmoney.utils.AgreementPolicy
import com.ralterix.android.wmoney.utils.DialogUtils
import com.ralterix.android.wmoney.utils.ImageSaveDialog
import com.ralterix.android.wmoney.views.divider.DividerOrientation
import com.ralterix.android.wmoney.extensions.requestStoragePermission
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.get
import recycler.divider

class MyOrderActivity : BaseActivity() {
    private lateinit var mDataBinding:ActivityMyOrderBinding
    /**
     * Null until initViewComponent assigns it; every use goes through ?. so calls made earlier do
     * nothing.
     */
    private var adapter:OrderAdapter?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarHelper.setupStatusBar(this)
        // Must run before initViewComponent, which reads views through this lateinit field and
        // would throw if it were unset.
        mDataBinding = ActivityMyOrderBinding.inflate(layoutInflater)
        setContentView(mDataBinding.root)
        initViewComponent()
    }

    private fun initViewComponent(){
        AdLoaders.loadAd(this)
        mDataBinding.titleBar.tvTitle.text="订单页"
        mDataBinding.titleBar.ivBack.setOnClickListener { onBackClicked(it) }
        val recyclerView= mDataBinding.recyclerView
        // VIP users get a grid spacing of 12, everyone else 10.
        if (AgreementPolicy.isVip()){
            recyclerView.divider {
                setOrientation(DividerOrientation.GRID)
                setSpace(12,true)
            }
        }else{
            recyclerView.divider {
                setOrientation(DividerOrientation.GRID)
                setSpace(10,true)
            }
        }


        adapter = OrderAdapter(this).apply {
            attachTo(recyclerView)
        }
        // Only clicks on these two child ids reach the listener below.
        adapter?.setChildClickIds(R.id.A2,R.id.N1)
        adapter?.setOnItemChildViewClickListener { viewId, data, view, position ->
            when(viewId){
                R.id.A2->{
                    // Logged-in users get the contact dialog, whose callback asks for storage
                    // permission before saving the image; others go straight to
                    // ContactServiceActivity.
                    if (AgreementPolicy.isLoggedIn())
                    {
                        DialogUtils.showContactServiceDialog(this) { dialog ->
                            requestStoragePermission {
                                ImageSaveDialog(this).show(R.mipmap.c) { success ->
                                    if (success) {
                                        showToast("已保存到手机相册")
                                    } else {
                                        showToast("图片保存失败")
                                    }
                                }
                            }
                        }
                    }else{
                        startActivity(Intent(this, ContactServiceActivity::class.java))
                    }
                }
                R.id.N1->{
                    startActivity(Intent(this, ContactServiceActivity::class.java))
                }
            }
        }

        getOrderData()
    }

    /**
     * 加载订单列表
     */
    fun getOrderData(){
        lifecycleScope.launch {
            // withContext suspends the coroutine, so the result handling below runs back on
            // lifecycleScope's main dispatcher.
            val result = withContext(Dispatchers.IO) {
                get<LoginRepository>().fetchOrders()
            }
            when (result){
                is ApiResult.Success ->{
                    // A null list becomes an empty one, so the adapter is cleared rather than left
                    // stale; the next line shows llNoData for both null and empty lists.
                    adapter?.setData(result.data.list?:ArrayList())
                    mDataBinding.llNoData.visibility = if (result.data.list.isNullOrEmpty()) View.VISIBLE else View.GONE
                }
                is ApiResult.Failure-> {
                    // On failure the list and empty view keep whatever they showed before.
                    showToast("获取订单列表失败")
                }
            }
        }
    }
    fun onBackClicked(view: View) {
        finish()
    }
}
