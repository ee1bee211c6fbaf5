/*
 * Hosts the single Compose screen and passes e-mail sign-in links to the shared view model.
 * onCreate gets the view model, asks for microphone access if it is not granted, handles a launch
 * link and sets the content. onNewIntent sends later links to the same handler.
 */
package cn.welmezo.pepperbot

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import cn.welmezo.pepperbot.ui.LogiScreen
import cn.welmezo.pepperbot.ui.theme.PepperBotTheme
import cn.welmezo.pepperbot.viewmodel.LogiViewModel

class MainActivity : ComponentActivity() {
    private lateinit var viewModel: LogiViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AndroidViewModelFactory builds LogiViewModel with the application. The provider returns
        // the same instance across configuration changes, so state and running jobs outlive a
        // rotation.
        viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[LogiViewModel::class.java]
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        }
        // A recreated activity gets its old intent back, so the link is handled only on first
        // creation; otherwise the same link would be handed over again.
        if (savedInstanceState == null) handleAuthLink(intent)
        setContent { PepperBotTheme { LogiScreen(viewModel) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleAuthLink(intent)
    }

    /** The e-mail sign-in link: pepperbot://auth?email=..&auth_code=.. */
    private fun handleAuthLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "pepperbot" || uri.host != "auth") return
        val email = uri.getQueryParameter("email")
        val code = uri.getQueryParameter("auth_code")
        // Both parameters must be present and non-empty; a link missing either is ignored with no
        // message.
        if (!email.isNullOrEmpty() && !code.isNullOrEmpty()) {
            viewModel.onEmailAuthLink(LogiViewModel.PendingEmailAuth(email, code))
        }
    }
}
