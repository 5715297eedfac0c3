package com.ralterix.android.wmoney.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralterix.android.wmoney.R
import com.ralterix.android.wmoney.databinding.FragmentMoneySavingToolsBinding
import com.ralterix.android.wmoney.ui.adapters.ConsumptionPlanAdAdapter
import com.ralterix.android.wmoney.ui.adapters.LifeSkillAdapter
import model.ConsumptionPlanItem

/** The 省钱工具 tab: consumption plans and life skills, from the app's resources. */
class MoneySavingToolsFragment : Fragment() {
    private lateinit var binding: FragmentMoneySavingToolsBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentMoneySavingToolsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val titles = resources.getStringArray(R.array.plan_titles)
        val descriptions = resources.getStringArray(R.array.plan_descriptions)
        ConsumptionPlanAdAdapter(requireActivity()).apply {
            attachTo(binding.rvPlans)
            setData(titles.indices.map { ConsumptionPlanItem(getString(R.string.plan_label), titles[it], descriptions[it]) })
        }
        binding.rvSkills.layoutManager = LinearLayoutManager(requireContext())
        binding.rvSkills.adapter = LifeSkillAdapter().apply { setList(resources.getStringArray(R.array.life_skills).toList()) }
    }
}
