/*
 * Shows the current user's bookkeeping entries from BookkeepingViewModel, adds an entry from the
 * amount and note fields, and reloads the list and total after an add or a
 * RefreshBookkeepingEvent. The user id is read from MMKV on each access, so after a login or
 * logout the next reload shows that user's entries. The fragment is on EventBus only while its
 * view exists.
 */
package com.ralterix.android.wmoney.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import com.ralterix.android.wmoney.R
import com.ralterix.android.wmoney.databinding.FragmentBookkeepingBinding
import com.ralterix.android.wmoney.event.RefreshBookkeepingEvent
import com.ralterix.android.wmoney.extensions.showToast
import com.ralterix.android.wmoney.utils.MMKVUtil
import com.ralterix.android.wmoney.viewmodel.BookkeepingViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.Locale

/** The 记账本 tab: the current user's entries and their total. */
class BookkeepingFragment : Fragment(R.layout.fragment_bookkeeping) {
    private lateinit var binding: FragmentBookkeepingBinding
    private val viewModel: BookkeepingViewModel by viewModel()

    /**
     * Read fresh on each use, with "0" when no user_id is stored.
     */
    private val userId get() = MMKVUtil.get("user_id", "0") as String

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding = FragmentBookkeepingBinding.bind(view)
        binding.btnAdd.setOnClickListener {
            // When add returns false, the fields keep their text and a toast asks for a valid
            // amount.
            if (viewModel.add(userId, binding.etAmount.text.toString(), binding.etNote.text.toString())) {
                binding.etAmount.setText("")
                binding.etNote.setText("")
                reload()
            } else {
                showToast("请输入有效的金额")
            }
        }
        // Registered after binding is set, since onRefresh calls reload, which uses binding.
        EventBus.getDefault().register(this)
        reload()
    }

    /**
     * Paired with the register in onViewCreated, so events stop before the view is gone.
     */
    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    /**
     * MAIN thread mode because reload touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefresh(event: RefreshBookkeepingEvent) = reload()

    private fun reload() {
        val entries = viewModel.entries(userId)
        // A new ArrayAdapter each reload; each row is the note, two spaces and the amount to two
        // decimals, e.g. "lunch  12.50".
        binding.lvEntries.adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_list_item_1,
            entries.map { String.format(Locale.ROOT, "%s  %.2f", it.note, it.amount) }
        )
        // Locale.ROOT keeps a dot as the decimal point; an empty list shows 0.00.
        binding.tvTotal.text = String.format(Locale.ROOT, "合计：%.2f", entries.sumOf { it.amount })
    }
}
