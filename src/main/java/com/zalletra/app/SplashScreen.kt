/*
 * Subscribes to EntityConfig.status before starting sync(), so no status change is missed. The
 * replayed current status shows at once, and a status that is already Loaded goes straight to
 * HomeActivity.
 */
package com.zalletra.app

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.carlosefonseca.common.CFActivity
import com.carlosefonseca.common.extensions.subscribeErrors
import com.trello.rxlifecycle2.android.lifecycle.kotlin.bindUntilEvent
import com.zalletra.R
import com.zalletra.home.HomeActivity
import io.reactivex.android.schedulers.AndroidSchedulers

/** Syncs the entity, then opens the home. */
class SplashScreen : CFActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this).apply { gravity = Gravity.CENTER; setText(R.string.syncing) }
        setContentView(text)
        EntityConfig.status
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { status ->
                when (status) {
                    is EntityConfig.Status.Loaded -> if (!isFinishing) {
                        // The isFinishing check keeps a second Loaded from starting HomeActivity
                        // twice before this activity is gone.
                        startActivity(Intent(this, HomeActivity::class.java))
                        finish()
                    }
                    is EntityConfig.Status.NotConfigured -> text.setText(R.string.not_configured)
                    is EntityConfig.Status.Failed -> text.setText(R.string.sync_failed)
                    else -> text.setText(R.string.syncing)
                }
            }
        // Sync errors are only logged here. The Failed or NotConfigured text arrives through the
        // status subscription above.
        EntityConfig.sync().subscribeErrors(EntityConfig.TAG, "sync")
    }
}
