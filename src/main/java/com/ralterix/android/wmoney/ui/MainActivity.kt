/*
 * Runs the main screen: a ViewPager2 of tab fragments under a custom bottom tab bar built inside a
 * LinearLayout. The tab set, icons and titles depend on which AgreementPolicy variant is active.
 * onCreate sets up edge-to-edge drawing, keeps the tab bar above the navigation bar, starts
 * WorkFlows with this activity as its callback, and then builds the tabs. Tab clicks, new intents
 * and page changes all go through setCurrentTab and updateTabSelection, which keep the pager page
 * and the selected look of each tab view in step. Moving to a tab can also show an insert ad when
 * the view model marks that tab as pending.
 */
package com.ralterix.android.wmoney.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.ralterix.android.ad.core.AdLoaders
import com.ralterix.android.ad.core.FlowChain
import com.ralterix.android.ad.repository.localcache.AdLocalCache
import com.ralterix.android.ad.utils.StatusBarHelper
import com.ralterix.android.ad.workflow.WorkFlows
import com.ralterix.android.wmoney.App
import com.ralterix.android.wmoney.R
import com.ralterix.android.wmoney.databinding.ActivityMainBinding
import com.ralterix.android.wmoney.dialog.PrivacyDialog
import com.ralterix.android.wmoney.dialog.UserRepository
import com.ralterix.android.wmoney.extensions.applyTabSelected
import com.ralterix.android.wmoney.extensions.applyTabUnselected
import com.ralterix.android.wmoney.ui.fragment.AmusementWheelFragment
import com.ralterix.android.wmoney.ui.fragment.BookkeepingFragment
import com.ralterix.android.wmoney.ui.fragment.HomeFragment
import com.ralterix.android.wmoney.ui.fragment.MoneySavingToolsFragment
import com.ralterix.android.wmoney.ui.fragment.MyFragment
import com.ralterix.android.wmoney.ui.fragment.TabBmiFragment
import com.ralterix.android.wmoney.utils.AgreementPolicy
import config.ChannelConfig
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The activity passes itself to WorkFlows.start as the callback, so the overrides below are how
 * that flow reaches this screen.
 */
class MainActivity : FragmentActivity(), WorkFlows.Callback {

    private lateinit var binding: ActivityMainBinding
    private lateinit var app: App
    /**
     * tabFragments, tabIconResIds and tabTitles are read by the same index for each tab, so each
     * variant must give them equal lengths; A and C have 4, D has 3, and the others have 2.
     */
    private lateinit var tabFragments: List<Fragment>
    private lateinit var tabIconResIds: List<Int>
    /**
     * Holds a per-tab ad-pending flag that setCurrentTab reads and clears.
     */
    private val tabSwitchViewModel: TabSwitchInsertAdViewModel by viewModel()
    private val channelConfig: ChannelConfig by inject()
    private val userRepository: UserRepository by inject()
    /**
     * This starting value is replaced in setupTabs before any tab view reads it.
     */
    private var tabTitles = arrayListOf("生活权益", "我的")

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        app = application as App
        StatusBarHelper.applyLightStatusBar(this)
        StatusBarHelper.applyImmersive(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // 根据导航栏高度调整底部Tab栏的边距
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            Log.d("MainActivity", "navigation insets: $insets")
            // The tab bar's bottom margin is set to the navigation bar height, so a 48px bar lifts
            // llTab 48px off the screen edge.
            val layoutParams = binding.llTab.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.bottomMargin = insets.bottom
            binding.llTab.layoutParams = layoutParams
            // The insets are passed on so the decor view still gets its default inset handling
            // after the margin change.
            ViewCompat.onApplyWindowInsets(view, windowInsets)
        }
        
        AdLocalCache.setVipDialogShowed(true)
        // The tabs are built straight after this call and do not wait for the work flow to finish.
        WorkFlows.start(this, this)
        setupTabs()
    }

    override fun onWorkFlowsFinished() {
        super.onWorkFlowsFinished()
    }

    override fun showPrivacyDialog(chain: FlowChain, needEnter: Boolean) {
        // Confirming moves the chain on with an empty completion block. Declining aborts it, so
        // the later flow steps do not run.
        PrivacyDialog(this, needEnter, onPositive = {
            chain.proceed {
            }
        }, onNegative = {
            chain.abort()
        }).showDialog()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // When a new intent is delivered, the screen returns to the first tab; this also shows tab
        // 0's ad if it is pending.
        setCurrentTab(0)
    }

    private fun createTabView(index: Int): View {
        // The view is inflated with no parent, so its layout params are set by hand. Zero width
        // with weight 1 splits the bar evenly, giving each of 4 tabs a quarter.
        val tabView = layoutInflater.inflate(R.layout.item_main_tab, null)
        val params = LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        params.weight = 1f
        tabView.layoutParams = params

        val tabIcon = tabView.findViewById<ImageView>(R.id.iv_tab_icon)
        tabIcon.setImageResource(tabIconResIds[index])
        val tabTitle = tabView.findViewById<TextView>(R.id.tv_tab_title)
        tabTitle.text = tabTitles[index]
        
        // 初始化状态
        tabIcon.isSelected = true
        // Every tab starts with isSelected true. At this point only the A/D title styling below
        // marks tab 0 apart from the others.
        tabTitle.isSelected = true
        
        // A/D变体：应用初始样式
        if (AgreementPolicy.isVariantA() || AgreementPolicy.isVariantD()) {
            // Tab 0 gets the selected style because the pager opens on page 0.
            if (index == 0) {
                tabTitle.applyTabSelected()
            } else {
                tabTitle.applyTabUnselected()
            }
        }
        
        tabView.setOnClickListener {
            setCurrentTab(index)
        }
        return tabView
    }

    private fun setupTabs() {
        // Variants are checked in the order A, D, C, B. B and the fallback both give the same two
        // tabs.
        tabFragments = when {
            AgreementPolicy.isVariantA() -> arrayListOf(
                HomeFragment(),
                MoneySavingToolsFragment(),
                AmusementWheelFragment(),
                MyFragment()
            )
            AgreementPolicy.isVariantD() -> arrayListOf(
                HomeFragment(),
                BookkeepingFragment(),
                MyFragment()
            )
            AgreementPolicy.isVariantC() -> arrayListOf(
                HomeFragment(),
                AmusementWheelFragment(),
                TabBmiFragment(),
                MyFragment()
            )
            AgreementPolicy.isVariantB() -> arrayListOf(
                HomeFragment(),
                MyFragment()
            )
            else -> arrayListOf(
                HomeFragment(),
                MyFragment()
            )
        }
        
        // 根据 Fragment 顺序设置图标
        tabIconResIds = if (AgreementPolicy.isVariantA()) {
            arrayListOf(
                R.drawable.ic_tab_home,
                R.drawable.ic_tab_tools,
                R.drawable.ic_tab_fun,
                R.drawable.ic_tab_mine
            )
        } else if (AgreementPolicy.isVariantD()) {
            // In variant D the second tab, BookkeepingFragment, uses the fun icon.
            arrayListOf(
                R.drawable.ic_tab_home,
                R.drawable.ic_tab_fun,
                R.drawable.ic_tab_mine
            )
        } else if (AgreementPolicy.isVariantC()) {
            arrayListOf(
                R.drawable.ic_tab_home,
                R.drawable.ic_tab_tools,
                R.drawable.ic_tab_fun,
                R.drawable.ic_tab_mine
            )
        } else {
            arrayListOf(
                R.drawable.ic_tab_home,
                R.drawable.ic_tab_mine
            )
        }
        
        // 根据变体设置标题（与图标数量一致）
        tabTitles = if (AgreementPolicy.isVariantA()) {
            arrayListOf("生活权益", "省钱工具", "娱乐", "我的")
        } else if (AgreementPolicy.isVariantD()) {
            arrayListOf("省钱宝", "记账本", "我的")
        } else if (AgreementPolicy.isVariantC()) {
            arrayListOf("生活权益", "娱乐抽卡", "健康", "我的")
        } else {
            arrayListOf("生活权益", "我的")
        }
        
        binding.viewPager.adapter = object : FragmentStateAdapter(this@MainActivity) {
            // The adapter hands back the prebuilt instances from tabFragments by position rather
            // than creating new fragments.
            override fun createFragment(position: Int): Fragment = tabFragments[position]
            override fun getItemCount(): Int = tabFragments.size
        }
        // Swiping is turned off, so pages change only through setCurrentTab.
        binding.viewPager.isUserInputEnabled = false
        // 页面切换时同步Tab选中状态
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateTabSelection(position)
            }
        })
        
        // One view per fragment is added in order, so a child's index in llTab matches its pager
        // position; updateTabSelection relies on this.
        repeat(tabFragments.size) { index ->
            val tabView = createTabView(index)
            binding.llTab.addView(tabView)
        }
        
        if (tabFragments.isNotEmpty()) {
            // A limit equal to the tab count keeps every page within that distance alive, which
            // covers all tabs once they have loaded.
            binding.viewPager.setOffscreenPageLimit(tabFragments.size)
        }
        setCurrentTab(0) // 切换到第一个 Tab
    }

    /**
     * 更新Tab选中状态
     * @param position 当前选中的位置
     */
    private fun updateTabSelection(position: Int) {
        // 更新Tab图标和文字的选中状态
        repeat(tabFragments.size) { index ->
            val tabLayout = binding.llTab.getChildAt(index)
            // getChildAt assumes llTab holds only the tab views in their original order.
            val tabIcon = tabLayout.findViewById<ImageView>(R.id.iv_tab_icon)
            val tabTitle = tabLayout.findViewById<TextView>(R.id.tv_tab_title)
            // Exactly one tab, the one at position, ends up selected; all others are cleared.
            tabIcon.isSelected = index == position
            tabTitle.isSelected = index == position
            
            // A/D变体：更新Tab文字样式
            if (AgreementPolicy.isVariantA() || AgreementPolicy.isVariantD()) {
                if (index == position) {
                    tabTitle.applyTabSelected()
                } else {
                    tabTitle.applyTabUnselected()
                }
            }
        }
    }

    private fun setCurrentTab(index: Int) {
        // The jump has no animation and is skipped when the pager is already on that page. The ad
        // check below still runs, so tapping the current tab while it is pending shows the ad
        // without changing the page.
        if (index != binding.viewPager.currentItem) {
            binding.viewPager.setCurrentItem(index, false)
            updateTabSelection(index)
        }
        
        if (tabSwitchViewModel.isAdPending(index)) {
            // The flag is cleared before the ad is shown, so each setAdPending(true) leads to at
            // most one ad on that tab.
            tabSwitchViewModel.setAdPending(index, false)
            AdLoaders.showInsertAd(this)
        }
    }

}
