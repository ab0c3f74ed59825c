/*
 * Shows the About layout and wires its back button and two rows to click handlers.
 */
package com.cn.oblenex.qqq.other.vip.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.click.AboutClickHandler
import app.click.EditModeClickHandler
import app.click.SettingsClickHandler
import com.cn.oblenex.qqq.other.vip.R

/**
 * About page: a back button and two rows that open the app's links in a browser.
 */
class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // Every handler gets this activity and kind 0; AlertBuilder uses the same handler classes
        // with kind 1, so the kind picks the action.
        findViewById<View>(R.id.about_back).setOnClickListener(AboutClickHandler(this, 0))
        findViewById<View>(R.id.about_agreement).setOnClickListener(EditModeClickHandler(this, 0))
        findViewById<View>(R.id.about_privacy).setOnClickListener(SettingsClickHandler(this, 0))
    }
}
