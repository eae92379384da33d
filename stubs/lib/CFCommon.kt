// Stand-in for com.carlosefonseca.common (not served): the app base classes, handing on to Android.
package com.carlosefonseca.common

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatActivity

open class CFApp : Application() {
    override fun onCreate() {
        storedContext = this
        super.onCreate()
    }

    companion object {
        lateinit var storedContext: Context
    }
}

open class CFActivity : AppCompatActivity()
