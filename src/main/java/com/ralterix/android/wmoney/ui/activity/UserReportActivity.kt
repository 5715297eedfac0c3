/*
 * Runs a feedback form whose title, character limit, required fields and submit control depend on
 * AgreementPolicy modes. onCreate sets the status-bar style, inflates the binding, then calls
 * initViewComponent to wire the views. A watcher on the feedback field caps its length, updates
 * the counter and enables either btnSubmit or the llSubmitButton layout. In dual-input mode, a
 * watcher on the contact field applies the same enable rule. Submitting checks the required input,
 * shows a toast and closes the screen: at once for btnSubmit, after a delay for llSubmitButton.
 */
package com.ralterix.android.wmoney.ui.activity

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher

import androidx.lifecycle.lifecycleScope

import com.allen.library.shape.ShapeLinearLayout
import com.ralterix.android.ad.utils.StatusBarHelper
import com.ralterix.android.wmoney.R
import com.ralterix.android.wmoney.databinding.ActivityUserReportBinding
import com.ralterix.android.wmoney.extensions.showToast
import com.ralterix.android.wmoney.ui.BaseActivity
import com.ralterix.android.wmoney.utils.AgreementPolicy

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserReportActivity : BaseActivity() {

    /**
     * Assigned in onCreate before initViewComponent runs; every listener reads views through it,
     * so an earlier access would throw for the uninitialized lateinit.
     */
    private lateinit var binding: ActivityUserReportBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when{
            // Suggestion mode gets dark status-bar text through ImmersionBar; every other mode
            // hides the navigation instead.
            AgreementPolicy.isSuggestionMode() -> {
                com.gyf.immersionbar.ImmersionBar.with(this).statusBarDarkFont(true).init()
            }
            else -> {
                StatusBarHelper.hideNavigation(this)
            }
        }
        binding = ActivityUserReportBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must follow the binding assignment and setContentView, because it looks up
        // llSubmitButton in the inflated view tree.
        initViewComponent()
    }


    /**
     * Both colors are computed once here and captured by the watchers below.
     */
    fun initViewComponent() {
        // 提交按钮不可用时的颜色
        val disabledInputColor = when {
            AgreementPolicy.isLongTextMode() -> Color.parseColor("#80FF1100") // 半透明红色
            else -> Color.parseColor("#80FF5900") // 半透明橙色
        }

        // 提交按钮可用时的颜色
        val normalInputColor = this.getColor(R.color.submitEnabled)

        // 根据不同配置定制界面显示
        when {
            AgreementPolicy.isSuggestionMode() -> {
                binding.titleBar.tvTitle.text = "建议反馈"
            }

            // Checked after suggestion mode, so when both flags hold, the suggestion title wins
            // and the layout is not disabled here. The layout starts disabled because both fields
            // are empty; the safe call skips it if the id is absent.
            AgreementPolicy.isDualInputMode() || AgreementPolicy.isLongTextMode() -> {
                binding.titleBar.tvTitle.text = "意见反馈"
                binding.root.findViewById<ShapeLinearLayout>(R.id.llSubmitButton)?.isEnabled = false
            }

            else -> {
                binding.titleBar.tvTitle.text = "用户反馈"
            }
        }

        binding.titleBar.ivBack.setOnClickListener { finish() }
        binding.etFeedback.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val textLen = s?.length ?: 0
                val isHuawei = AgreementPolicy.isLongTextMode()

                // 字数限制处理
                val maxLength = if (isHuawei) 500 else 200
                // Truncates overflow: for example, 520 characters in long-text mode become
                // delete(500, 520). Editing the Editable fires this watcher again, which then sees
                // 500 and stops. textLen still holds 520 in this pass, but it is only compared
                // with zero.
                if (textLen > maxLength) s?.delete(maxLength, textLen)
                // Reads the field again rather than textLen, so the counter shows the truncated
                // length.
                binding.tvCount.text = "${binding.etFeedback.text.length}/$maxLength"

                // 按钮状态更新
                when {
                    // Dual-input is tested before long-text, so when both flags hold, the contact
                    // field is also required. Modes matching neither toggle btnSubmit instead of
                    // the layout.
                    AgreementPolicy.isDualInputMode() -> {
                        // 必须填写反馈内容和联系方式
                        val contactLen = binding.etContact.text?.length ?: 0
                        // Contact length comes from the other field; the contact watcher mirrors
                        // this rule, so the state is right whichever field changed last.
                        val isEnabled = textLen > 0 && contactLen > 0

                        val layout = binding.root.findViewById<ShapeLinearLayout>(R.id.llSubmitButton)
                        if (layout != null) {
                            layout.isEnabled = isEnabled
                            layout.shapeBuilder?.z(if (!isEnabled) disabledInputColor else normalInputColor)?.e(layout)
                        }
                    }

                    AgreementPolicy.isLongTextMode() -> {
                        // 只需填写反馈内容
                        val isEnabled = textLen > 0
                        val layout = binding.root.findViewById<ShapeLinearLayout>(R.id.llSubmitButton)
                        if (layout != null) {
                            layout.isEnabled = isEnabled
                            layout.shapeBuilder?.z(if (!isEnabled) disabledInputColor else normalInputColor)?.e(layout)
                        }
                    }

                    else -> {binding.btnSubmit.isEnabled = (textLen > 0)}
                }
            }
        })

        // 联系方式监听
        if (AgreementPolicy.isDualInputMode()) {
            // Registered only in dual-input mode; other modes never react to contact edits.
            binding.etContact.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val feedbackLen = binding.etFeedback.text?.length ?: 0
                    val contactLen = s?.length ?: 0
                    val isEnabled = feedbackLen > 0 && contactLen > 0

                    val layout = binding.root.findViewById<ShapeLinearLayout>(R.id.llSubmitButton)
                    if (layout != null) {
                        layout.isEnabled = isEnabled
                        layout.shapeBuilder?.z(if (!isEnabled) disabledInputColor else normalInputColor)?.e(layout)
                    }
                }
            })
        }

        // 提交按钮逻辑
        binding.btnSubmit.setOnClickListener {
            // 只校验反馈内容，通过后关闭页面
            val feedbackText = binding.etFeedback.text.toString()

            // This path checks only that the feedback is non-empty, so text made only of spaces
            // passes, and the screen closes at once.
            when {
                feedbackText.length < 1 -> {
                    showToast("请输入反馈内容！")
                }
                else -> {
                    showToast("感谢您的宝贵意见！")
                    finish()
                }
            }
        }

        // In the two modes that use llSubmitButton, the layout gets its own click handler with
        // stricter checks.
        if (AgreementPolicy.isDualInputMode() || AgreementPolicy.isLongTextMode()) {
            binding.root.findViewById<ShapeLinearLayout>(R.id.llSubmitButton)?.setOnClickListener {
                val feedbackText = binding.etFeedback.text?.toString() ?: ""
                val contactInfo = binding.etContact.text?.toString() ?: ""
                when {
                    feedbackText.isEmpty() -> showToast("请输入反馈内容！")
                    // Reached only in dual-input or long-text mode, so contact is required only
                    // when dual-input holds without long-text.
                    !AgreementPolicy.isLongTextMode() && contactInfo.isEmpty() -> showToast("请输入联系方式！")
                    else -> {
                        showToast("感谢您的宝贵意见！")
                        // Waits 1500 ms off the main thread so the toast is seen, then finishes on
                        // Main; lifecycleScope cancels the wait if the activity is destroyed
                        // sooner.
                        lifecycleScope.launch(Dispatchers.Default) {
                            delay(1500)
                            withContext(Dispatchers.Main) {
                                finish()
                            }
                        }
                    }
                }
            }
        }
    }
}
