package com.android.se

import android.content.ComponentName
import android.content.Intent
import android.se.omapi.ISecureElementService
import com.oplus.cardigitalkey.utils.TlvTags
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Puts the secure-element stand-in behind the real android.se.omapi.SEService for a test. */
object SeStandIn {
    fun install(): EmbeddedSecureElement {
        val se = EmbeddedSecureElement()
        se.install(TlvTags.getPersoAppletId(), DkaApplet(se))
        se.install(TlvTags.appletAid(), TorderenApplet())
        val component = ComponentName("com.android.se", "com.android.se.SecureElementService")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        app.setComponentNameAndServiceForBindServiceForIntent(
            Intent(ISecureElementService::class.java.name).setComponent(component), component, SecureElementService(se)
        )
        app.setBindServiceCallsOnServiceConnectedDirectly(true)
        return se
    }
}
