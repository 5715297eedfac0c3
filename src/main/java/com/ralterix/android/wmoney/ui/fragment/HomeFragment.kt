/*
 * Loads goods categories from LoginRepository into a horizontal tab row, selects the first, and
 * fills a GoodsAdapter grid with that category's goods; tapping a tab reloads the grid for it, and
 * tapping goods opens GoodsDetailsActivity with the bean as an extra. Requests run in the view's
 * lifecycle scope, so they are cancelled with the view. A failure shows the server's message or a
 * fallback toast.
 */
package com.ralterix.android.wmoney.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralterix.android.repository.network.ApiResult
import com.ralterix.android.repository.repo.login.LoginRepository
import com.ralterix.android.wmoney.R
import com.ralterix.android.wmoney.databinding.FragmentHomeBinding
import com.ralterix.android.wmoney.extensions.showToast
import com.ralterix.android.wmoney.ui.activity.GoodsDetailsActivity
import com.ralterix.android.wmoney.ui.adapters.GoodsAdapter
import com.ralterix.android.wmoney.ui.adapters.GoodsNewTabTypeAdapter
import kotlinx.coroutines.launch
import model.GoodsTabItem
import org.koin.android.ext.android.inject

/** The 生活权益 tab: goods categories in a row, the chosen category's goods in a grid. */
class HomeFragment : Fragment(R.layout.fragment_home) {
    private val loginRepository: LoginRepository by inject()
    /**
     * Created with the fragment, so it outlives a recreated view.
     */
    private val tabAdapter = GoodsNewTabTypeAdapter()
    /**
     * Assigned in onViewCreated before any request can deliver goods to it.
     */
    private lateinit var goodsAdapter: GoodsAdapter

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentHomeBinding.bind(view)
        binding.rvTabs.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        binding.rvTabs.adapter = tabAdapter
        tabAdapter.setOnItemClickListener { _, _, position -> selectTab(position) }
        // attachTo sets the grid layout manager and the adapter on rvGoods.
        goodsAdapter = GoodsAdapter(requireActivity()).apply { attachTo(binding.rvGoods) }
        // The goods bean is Serializable, which lets it travel as the goods_data extra.
        goodsAdapter.setOnItemClickListener { goods, _ ->
            startActivity(Intent(requireContext(), GoodsDetailsActivity::class.java).putExtra("goods_data", goods))
        }
        viewLifecycleOwner.lifecycleScope.launch {
            when (val result = loginRepository.fetchGoodsTypes()) {
                is ApiResult.Success -> {
                    // Missing ids become 0 and missing names an empty string, so there is one tab
                    // per server category.
                    tabAdapter.setList(result.data.list.orEmpty().map { GoodsTabItem(it.id ?: 0, it.name ?: "") })
                    // Selecting 0 also loads its goods; with no categories, selectTab stops at its
                    // getOrNull check.
                    selectTab(0)
                }
                is ApiResult.Failure -> showToast(result.error.errorMessage ?: "获取商品失败")
            }
        }
    }

    private fun selectTab(position: Int) {
        // Rebuilds every tab with only the chosen one marked, e.g. choosing 2 of 4 gives false,
        // false, true, false.
        val tabs = tabAdapter.data.mapIndexed { index, tab -> tab.copy(selected = index == position) }
        tabAdapter.setList(tabs)
        // An out-of-range position, such as 0 on an empty list, stops here after the row is
        // redrawn.
        val tab = tabs.getOrNull(position) ?: return
        // The result replaces the grid through setData, which places the ad among the goods again.
        viewLifecycleOwner.lifecycleScope.launch {
            when (val result = loginRepository.fetchGoods(tab.id)) {
                is ApiResult.Success -> goodsAdapter.setData(result.data.list.orEmpty())
                is ApiResult.Failure -> showToast(result.error.errorMessage ?: "获取商品失败")
            }
        }
    }
}
