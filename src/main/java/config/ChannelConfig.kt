package config

import com.ralterix.android.wmoney.utils.setting

/** The distribution channel, from the setting `channel`. */
class ChannelConfig {
    val channel: String
        get() = setting("channel")
}
