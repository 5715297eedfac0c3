/*
 * Computes body mass index on each tap and shows it to one decimal with a band label; empty,
 * unparsable, zero or negative input gets a toast instead.
 */
package com.ralterix.android.wmoney.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.ralterix.android.wmoney.R
import com.ralterix.android.wmoney.databinding.FragmentBmiBinding
import com.ralterix.android.wmoney.extensions.showToast
import java.util.Locale

/** The 健康 tab: BMI from height in cm and weight in kg. */
class TabBmiFragment : Fragment(R.layout.fragment_bmi) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentBmiBinding.bind(view)
        binding.btnCalc.setOnClickListener {
            // Unparsable text counts as 0 and so fails the check below.
            val height = binding.etHeight.text.toString().toDoubleOrNull() ?: 0.0
            val weight = binding.etWeight.text.toString().toDoubleOrNull() ?: 0.0
            if (height <= 0 || weight <= 0) {
                showToast("请输入有效的身高和体重")
                return@setOnClickListener
            }
            // Height is taken from cm to metres; e.g. 170 cm and 65 kg give 65 / (1.7 × 1.7) ≈
            // 22.49, shown as BMI 22.5 正常.
            val bmi = weight / (height / 100 * height / 100)
            // Each band includes its lower bound: exactly 18.5 is 正常 and exactly 24 is 偏胖.
            val band = when {
                bmi < 18.5 -> "偏瘦"
                bmi < 24 -> "正常"
                bmi < 28 -> "偏胖"
                else -> "肥胖"
            }
            // Locale.ROOT keeps a dot as the decimal point.
            binding.tvResult.text = String.format(Locale.ROOT, "BMI %.1f %s", bmi, band)
        }
    }
}
