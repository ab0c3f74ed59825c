/*
 * Configures the app at startup: after the platform's onCreate it fills App.Options with theme,
 * icon, logo and banner resources and debug off, then passes them to App.setup.
 */
package com.cn.oblenex.qqq.other.vip

import app.collection.App

class Application : android.app.Application() {
    override fun onCreate() {
        super.onCreate()
        val options = App.Options()
        options.themeRes = 2131099649
        options.iconRes = R.drawable.app_icon
        options.logoRes = R.drawable.app_logo
        options.bannerRes = R.drawable.app_banner
        options.debug = false
        App.setup(this, options)
    }
}
