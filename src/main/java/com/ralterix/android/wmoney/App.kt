package com.ralterix.android.wmoney

import android.app.Application
import com.ralterix.android.repository.datastore.UserDataStore
import com.ralterix.android.repository.repo.login.LoginRepository
import com.ralterix.android.wmoney.dialog.UserRepository
import com.ralterix.android.wmoney.ui.TabSwitchInsertAdViewModel
import com.ralterix.android.wmoney.utils.WechatAuthHelper
import com.ralterix.android.wmoney.viewmodel.BookkeepingViewModel
import com.ralterix.android.wmoney.viewmodel.OrderInfoViewModel
import config.ChannelConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.android.ext.android.get
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidFileProperties
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import session.SessionManager

class App : Application() {

    /** False once the user logged out or cancelled the account on this run. */
    var isLogin = true

    /** True while a user is logged in and has not logged out here. */
    fun checkLogin(): Boolean = isLogin && SessionManager.isLoggedIn()

    override fun onCreate() {
        super.onCreate()
        stopKoin()
        startKoin {
            androidContext(this@App)
            androidFileProperties()
            modules(appModule)
        }
        // A restart keeps the user stored on the device logged in.
        SessionManager.login(runBlocking { get<UserDataStore>().userInfoFlow().first() })
    }

    private val appModule = module {
        single { ChannelConfig() }
        single { UserRepository() }
        single { UserDataStore(androidContext()) }
        single { LoginRepository(get()) }
        single { WechatAuthHelper(androidContext()) }
        factory { OrderInfoViewModel(get(), get()) }
        viewModel { TabSwitchInsertAdViewModel() }
        viewModel { BookkeepingViewModel(androidContext()) }
    }
}
