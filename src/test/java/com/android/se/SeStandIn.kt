package com.android.se

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.se.omapi.ISecureElementService
import com.oplus.cardigitalkey.utils.TlvTags
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The phone's secure element in a test: the stand-in card with the DKA and the second maker's
 * applet at the app's AIDs, reached through the real android.se.omapi.SEService.
 */
object SeStandIn {
    private var current: EmbeddedSecureElement? = null
    private var owner: Any? = null

    /** This test's card: made on first use in each test (each test has its own Application). */
    fun secureElement(): EmbeddedSecureElement = current?.takeIf { owner === RuntimeEnvironment.getApplication() } ?: EmbeddedSecureElement().also { se ->
        owner = RuntimeEnvironment.getApplication()
        se.addModule(TlvTags.getPersoAppletId()) { DkaApplet(se) }
        se.addModule(TlvTags.appletAid()) { TorderenApplet() }
        se.install(TlvTags.getPersoAppletId(), DkaApplet(se))
        se.install(TlvTags.appletAid(), TorderenApplet())
        current = se
    }

    fun service(): ISecureElementService = SecureElementService(secureElement())

    /**
     * Runs the main looper until no other thread works on a card (at most 30 s): each test's app
     * start reads the CPLC and loads the keys (asking for the account token) in the background, and
     * would race the test's commands and settings.
     */
    fun awaitIdle() {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline && Thread.getAllStackTraces().any { (thread, stack) ->
                thread !== Thread.currentThread() && stack.any {
                    it.className.startsWith("app.cardkey.task.") || it.className.contains("CarKeyEndpointManager") || it.className.contains("CarKeySeService")
                }
            }) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Binds SEService to the card with onServiceConnected called inline, so no looper has to run. */
    fun install(): EmbeddedSecureElement {
        val component = ComponentName("com.android.se", "com.android.se.SecureElementService")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.setComponentNameAndServiceForBindServiceForIntent(
            Intent(ISecureElementService::class.java.name).setComponent(component), component, service().asBinder()
        )
        app.setBindServiceCallsOnServiceConnectedDirectly(true)
        return secureElement()
    }
}
