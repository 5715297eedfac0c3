/*
 * Fetches the app's filing record in a coroutine and, on success, replaces everything in the
 * layout with one text view showing the record number and makes the whole layout clickable. A
 * failed fetch leaves the layout and any earlier listener as they were.
 */
package com.ralterix.android.extrainfo

import android.view.ViewGroup
import android.widget.TextView
import com.ralterix.android.repository.network.ApiResult
import com.ralterix.android.repository.network.api.model.ExtraInfoBean
import com.ralterix.android.repository.repo.login.LoginRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext

/** Shows the app's filing record in [layout]; a tap hands the record to the caller. */
class ExtraInfoLayoutMediator(private val layout: ViewGroup) {
    fun attach(scope: CoroutineScope, projectId: String, appClient: String, onClick: (ExtraInfoBean) -> Unit) {
        scope.launch {
            // The repository is looked up from Koin's global context when the coroutine runs, so
            // Koin must already be started.
            val result = GlobalContext.get().get<LoginRepository>().fetchExtraInfo(projectId, appClient)
            if (result is ApiResult.Success) {
                layout.removeAllViews()
                layout.addView(TextView(layout.context).apply { text = result.data.record_no })
                layout.setOnClickListener { onClick(result.data) }
            }
        }
    }
}
