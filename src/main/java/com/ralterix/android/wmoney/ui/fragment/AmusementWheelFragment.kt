package com.ralterix.android.wmoney.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.ralterix.android.wmoney.R
import com.ralterix.android.wmoney.databinding.FragmentWheelBinding

/** The 娱乐 / 娱乐抽卡 tab: a spin picks one of the wheel's options at random. */
class AmusementWheelFragment : Fragment(R.layout.fragment_wheel) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentWheelBinding.bind(view)
        val options = resources.getStringArray(R.array.wheel_options)
        binding.btnSpin.setOnClickListener { binding.tvResult.text = options.random() }
    }
}
