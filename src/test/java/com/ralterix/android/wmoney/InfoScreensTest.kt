/*
 * Checks the about, contact-service, feedback and simple-browser screens under Robolectric. Each
 * test sets options such as flavor or feedbackMode with setting, opens a fresh activity through
 * open, then asserts on texts, started intents and toasts. galleryImages and savesOneImage read
 * the MediaStore before and after a save, so a test can prove that exactly one readable picture
 * was added. opened reads the url and title extras that a link tap passes on.
 */
package com.ralterix.android.wmoney

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.ralterix.android.wmoney.ui.SimpleBrowserActivity
import com.ralterix.android.wmoney.ui.activity.AboutUsActivity
import com.ralterix.android.wmoney.ui.activity.ContactServiceActivity
import com.ralterix.android.wmoney.ui.activity.UserReportActivity
import com.ralterix.android.wmoney.utils.UrlProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import javax.imageio.ImageIO

class InfoScreensTest : AppTest() {
    /**
     * Builds and resumes activity A with the optional intent, then idles so posted work has run.
     */
    private inline fun <reified A : Activity> open(intent: Intent? = null) =
        Robolectric.buildActivity(A::class.java, intent).setup().get().also { idle() }

    private fun Activity.text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Lists a content URI for every image in external storage from each row's _ID; the List
     * builder runs its indices in order from 0, so moveToPosition visits each row once.
     */
    private fun Activity.galleryImages() = contentResolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID), null, null, null
    )!!.use { c -> List(c.count) { c.moveToPosition(it); ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)) } }

    /** Runs [save], then reads back the one picture it added to the gallery. */
    private fun Activity.savesOneImage(save: () -> Unit) {
        val before = galleryImages()
        save()
        // The difference is taken on URIs, so only pictures new since before remain; no save or
        // two saves make the size check fail.
        val added = galleryImages() - before.toSet()
        assertEquals(1, added.size)
        val bytes = contentResolver.openInputStream(added[0])!!.use { it.readBytes() }
        // ImageIO.read returns null when no reader can decode the bytes, so this asserts that a
        // real image was written.
        assertNotNull(ImageIO.read(bytes.inputStream()))
    }

    /**
     * Takes the next intent this activity started, which must exist, and pairs its url and title
     * extras for comparison with the expected pages.
     */
    private fun Activity.opened(): Pair<String?, String?> =
        nextStarted(this)!!.let { it.getStringExtra("url") to it.getStringExtra("title") }

    @Test
    fun aboutUsShowsTheVersionTheLinksAndTheFilingRecord() {
        // The version label's prefix and separator change with the flavor, while the rest of
        // versionText stays the same.
        for ((flavor, label) in listOf("primary" to "版本号：1.2.1", "secondary" to "版本号：v1.2.1", "other" to "版本号:1.2.1")) {
            setting("flavor", flavor)
            assertEquals("$label C 0.0.0-stub", open<AboutUsActivity>().text(R.id.versionText))
        }
        setting("flavor", "primary")
        val activity = open<AboutUsActivity>()
        // Each link view must start a page with the expected url and title; the test expects b2
        // and c2 to open the same two pages as M0 and Z0.
        mapOf(
            R.id.w0 to (UrlProvider.privacyPolicyUrl() to "隐私条款"), R.id.x0 to (UrlProvider.userAgreementUrl() to "用户协议"),
            R.id.M0 to (UrlProvider.personalInfoListUrl() to "个人信息收集清单"), R.id.Z0 to (UrlProvider.thirdPartyShareListUrl() to "第三方信息共享清单"),
            R.id.b2 to (UrlProvider.personalInfoListUrl() to "个人信息收集清单"), R.id.c2 to (UrlProvider.thirdPartyShareListUrl() to "第三方信息共享清单")
        ).forEach { (id, page) ->
            activity.view<View>(id).performClick()
            assertEquals(page, activity.opened())
        }
        val record = activity.view<ViewGroup>(R.id.extraInfoLayout)
        // The record row is added after setup, so the test waits for its single child.
        waitUntil { record.childCount == 1 }
        // Only the text up to the last dash is compared, with the dash put back, so whatever
        // follows it may vary.
        assertEquals("备案号：WMONEY-ANDROID-", (record.getChildAt(0) as TextView).text.toString().substringBeforeLast('-') + "-")
        record.performClick()
        assertEquals("https://beian.example/query?projectId=wmoney&appClient=android" to "APP备案查询", activity.opened())
        activity.view<View>(R.id.ivBack).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun contactServiceSavesTheQrImageOnceStorageIsGranted() {
        setting("flavor", "secondary")
        var activity = open<ContactServiceActivity>()
        assertNotNull(activity.view<android.widget.ImageView>(R.id.imgQr).drawable)
        assertNotNull(activity.view<View>(R.id.animView).animation)
        activity.view<View>(R.id.saveButton).performClick()
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        // Robolectric does not answer permission requests by itself, so the test calls
        // onRequestPermissionsResult with the recorded request code and one denial per requested
        // permission.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        )
        idle()
        assertEquals("请授予存储权限", toast())
        assertFalse(activity.isFinishing)

        // With both media permissions granted, the save writes one image, shows the saved toast
        // and then finishes the activity.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        activity.savesOneImage {
            activity.view<View>(R.id.saveButton).performClick()
            idle()
        }
        assertEquals("已保存到手机相册", toast())
        assertTrue(activity.isFinishing)

        // In the primary flavor the save goes through H1 and the screen stays open until r1 closes
        // it.
        setting("flavor", "primary")
        activity = open<ContactServiceActivity>()
        activity.savesOneImage {
            activity.view<View>(R.id.H1).performClick()
            idle()
        }
        assertEquals("已保存到手机相册", toast())
        activity.view<View>(R.id.r1).performClick()
        assertTrue(activity.isFinishing)
    }


    @Test
    fun feedbackFollowsItsMode() {
        // Each feedback mode has its own title, and a fresh activity is opened after each setting.
        val titles = mapOf("suggestion" to "建议反馈", "dualInput" to "意见反馈", "longText" to "意见反馈", "other" to "用户反馈")
        titles.forEach { (mode, title) ->
            setting("feedbackMode", mode)
            assertEquals(title, open<UserReportActivity>().text(R.id.tvTitle))
        }

        // dualInput needs both feedback and contact: the button stays disabled, each tap names
        // what is missing, and typed text is cut at 200, so 230 characters show as 200/200.
        setting("feedbackMode", "dualInput")
        var activity = open<UserReportActivity>()
        val submit = activity.view<View>(R.id.llSubmitButton)
        assertFalse(submit.isEnabled)
        submit.performClick()
        assertEquals("请输入反馈内容！", toast())
        activity.view<EditText>(R.id.etFeedback).setText("x".repeat(230))
        assertEquals("200/200", activity.text(R.id.tvCount))
        // Still disabled with full feedback, because the contact is empty.
        assertFalse(submit.isEnabled)
        submit.performClick()
        assertEquals("请输入联系方式！", toast())
        activity.view<EditText>(R.id.etContact).setText("13800000000")
        assertTrue(submit.isEnabled)
        submit.performClick()
        assertEquals("感谢您的宝贵意见！", toast())
        waitUntil { activity.isFinishing }

        // longText raises the cap to 500, so 600 characters show as 500/500, and it enables
        // submitting without a contact.
        setting("feedbackMode", "longText")
        activity = open<UserReportActivity>()
        activity.view<EditText>(R.id.etFeedback).setText("x".repeat(600))
        assertEquals("500/500", activity.text(R.id.tvCount))
        assertTrue(activity.view<View>(R.id.llSubmitButton).isEnabled)

        // Other modes submit through btnSubmit, which checks only the feedback text and finishes
        // without a wait.
        setting("feedbackMode", "other")
        activity = open<UserReportActivity>()
        activity.view<View>(R.id.btnSubmit).performClick()
        assertEquals("请输入反馈内容！", toast())
        activity.view<EditText>(R.id.etFeedback).setText("好用")
        activity.view<View>(R.id.btnSubmit).performClick()
        assertEquals("感谢您的宝贵意见！", toast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun browserShowsItsTitleAndLoadsItsAddress() {
        // A plain Activity serves as the context for start; the intent it records opens
        // SimpleBrowserActivity, whose title and loaded WebView url must match the arguments.
        val context = open<Activity>()
        SimpleBrowserActivity.start(context, "https://app.example/page", "页面")
        val intent = nextStarted(context)
        val activity = open<SimpleBrowserActivity>(intent)
        assertEquals("页面", activity.text(R.id.tvTitle))
        assertEquals("https://app.example/page", shadowOf(activity.view<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
