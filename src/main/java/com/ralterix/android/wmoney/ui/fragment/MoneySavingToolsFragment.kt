/*
 * Fills two lists from app resources: consumption plans in an ad-mixing grid, pairing titles and
 * descriptions by index under one shared label, and life skills in a plain vertical list. Nothing
 * is fetched from the network.
 */
package com.ralterix.android.wmoney.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralterix.android.wmoney.R
import com.ralterix.android.wmoney.databinding.FragmentMoneySavingToolsBinding
import com.ralterix.android.wmoney.ui.adapters.ConsumptionPlanAdAdapter
import com.ralterix.android.wmoney.ui.adapters.LifeSkillAdapter
import model.ConsumptionPlanItem

/** The 省钱工具 tab: consumption plans and life skills, from the app's resources. */
class MoneySavingToolsFragment : Fragment(R.layout.fragment_money_saving_tools) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentMoneySavingToolsBinding.bind(view)
        val titles = resources.getStringArray(R.array.plan_titles)
        val descriptions = resources.getStringArray(R.array.plan_descriptions)
        // attachTo runs before setData, so the span lookup is in place when the rows with the ad
        // arrive.
        ConsumptionPlanAdAdapter(requireActivity()).apply {
            attachTo(binding.rvPlans)
            // Titles set the count, so plan_descriptions needs at least as many entries as
            // plan_titles or the index lookup throws.
            setData(titles.indices.map { ConsumptionPlanItem(getString(R.string.plan_label), titles[it], descriptions[it]) })
        }
        binding.rvSkills.layoutManager = LinearLayoutManager(requireContext())
        // One row per life skill string.
        binding.rvSkills.adapter = LifeSkillAdapter().apply { setList(resources.getStringArray(R.array.life_skills).toList()) }
    }
}
