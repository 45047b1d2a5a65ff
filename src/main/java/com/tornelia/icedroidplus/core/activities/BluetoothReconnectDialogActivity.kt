/*
 * A short-lived activity that asks the shared BlueDockManager to reconnect, then closes itself at
 * once with no transition animation. It does this on each start and on each new intent it
 * receives.
 */
package com.tornelia.icedroidplus.core.activities

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.utility.BlueDockManager

class BluetoothReconnectDialogActivity : AppCompatActivity()
{
    private lateinit var blueDockManager: BlueDockManager

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        this.blueDockManager = IceApp.get(this).blueDockManager
        this.blueDockManager.startWatching()
    }

    override fun onStart()
    {
        super.onStart()

        this.forceReconnect()
    }

    override fun onNewIntent(intent: Intent?)
    {
        super.onNewIntent(intent)

        this.setIntent(intent)

        this.forceReconnect()
    }

    fun forceReconnect()
    {
        this.blueDockManager.forceReconnect()
        this.overridePendingTransition(0, 0)

        // As task root, finishing with finishAndRemoveTask also drops the task, so no empty task
        // is left behind; otherwise finish returns to the activity beneath.
        if (this.isTaskRoot)
        {
            this.finishAndRemoveTask()
        }
        else
        {
            this.finish()
        }
    }
}
