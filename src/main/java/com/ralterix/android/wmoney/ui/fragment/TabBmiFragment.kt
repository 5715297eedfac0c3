package com.ralterix.android.wmoney.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.ralterix.android.wmoney.databinding.FragmentBmiBinding
import com.ralterix.android.wmoney.extensions.showToast
import java.util.Locale

/** The 健康 tab: BMI from height in cm and weight in kg. */
class TabBmiFragment : Fragment() {
    private lateinit var binding: FragmentBmiBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentBmiBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.btnCalc.setOnClickListener {
            val height = binding.etHeight.text.toString().toDoubleOrNull() ?: 0.0
            val weight = binding.etWeight.text.toString().toDoubleOrNull() ?: 0.0
            if (height <= 0 || weight <= 0) {
                showToast("请输入有效的身高和体重")
                return@setOnClickListener
            }
            val bmi = weight / (height / 100 * height / 100)
            val band = when {
                bmi < 18.5 -> "偏瘦"
                bmi < 24 -> "正常"
                bmi < 28 -> "偏胖"
                else -> "肥胖"
            }
            binding.tvResult.text = String.format(Locale.ROOT, "BMI %.1f %s", bmi, band)
        }
    }
}
