/*
 * Shows a user statement for whichever of three intent actions launched the activity, stores the
 * user's agreement through StatementHelper and sets the result the caller reads. onCreate passes
 * the intent to handleIntent, which either finishes at once when agreement is already stored or
 * shows one of the statement UIs. The agree buttons lead to agreeAndFinish or agreeAndContinue.
 * The bluetooth action goes on to a permission request and, if that is refused, to a settings
 * dialog and the settings screen. statementDialog holds the current dialog and actionName the
 * launching action, which the listeners read; onResume, onPause and onDestroy update counters
 * shared through PermissionUtil.
 */
package com.oplus.cardigitalkey.dkf.activity

import a2.a_2
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garberex.appcompat.panel.COUIBottomSheetDialog
import com.oplus.cardigitalkey.R
import com.oplus.cardigitalkey.account.AccountManager
import com.oplus.cardigitalkey.utils.DisplayUtil
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.createPermissionDetailIntent
import com.oplus.cardigitalkey.utils.PermissionUtil
import m1.b_2

/**
 * Shows the user statement for three intent actions. On agreement the TORDEREN action reports result
 * 0, which is not RESULT_OK, and otherwise 20022. The other two actions report RESULT_OK on
 * agreement.
 */
class StatementActivity : AppCompatActivity() {
    /**
     * Reassigned by each show method and by the permission-denied dialog; the bottom sheet's own
     * dismiss listener sets it back to null.
     */
    private var statementDialog: Dialog? = null
    /**
     * Set in handleIntent before any UI appears, so the TORDEREN listeners and agreeAndContinue
     * can branch on it; it stays null for an unknown action.
     */
    private var actionName: String? = null
    private var finishing = false

    /**
     * Used only for the TORDEREN action: agreeing goes through agreeAndFinish (result 0), and
     * declining goes through dismissDialog. dismissDialog replaces the dismiss listener set below
     * with one that only finishes, so the 20022 set earlier is what the caller receives.
     */
    private fun showStatementDialog() {
        Logger2.debug("StatementActivity", "showStatementPanelTorderen()")
        val description: String = getString(R.string.authorize_description)
        val spanDescription = SpannableStringBuilder(description)
        setHyperLink2(spanDescription, R.string.personal_information_protect_policy)
        statementDialog = b_2(this).o(R.string.title).T(spanDescription).m(
            R.string.dialog_user_statement_positive_button
        ) { _, _ ->
            agreeAndFinish()
            // agreeAndFinish has already stored agreement and called finish, so the dismiss
            // listener that this call triggers finds agreement and does nothing.
            statementDialog?.dismiss()
        }.i(
            R.string.dialog_user_statement_negative_button
        ) { _, _ ->
            statementDialog?.dismissDialog(this, true)
        }.d(false).a()
        statementDialog?.setOnShowListener {
            // While the dialog is up and nothing is agreed, the pending TORDEREN result stays 20022.
            if (actionName == "oplus.intent.action.CarDigitalKey.TORDEREN.USER_STATEMENT" && !StatementHelper.isAgreeUserStatement(
                    this
                )
            ) {
                // 20022: the user has not agreed to the statement
                setResult(20022)
            }
        }
        statementDialog?.show()
        // The message view is looked up only after show(), once the dialog's content exists;
        // requireViewById throws if the view is absent.
        statementDialog?.requireViewById<TextView>(android.R.id.message)?.movementMethod =
            a2.b_2.a
        // Handles a dismissal that goes through neither button: without stored agreement it
        // reports 20022 and finishes.
        statementDialog?.setOnDismissListener {
            if (actionName == "oplus.intent.action.CarDigitalKey.TORDEREN.USER_STATEMENT" && !StatementHelper.isAgreeUserStatement(
                    this
                )
            ) {
                Logger2.debug("StatementActivity", "setResult(ERROR_CODE_NOT_AGREEING_USER_AGREEMENT)")
                setResult(20022)
                finish()
            }
        }
    }
    /**
     * Lowers the shared pending count by one atomically and never below zero, so 2 becomes 1 and 0
     * stays 0; onDestroy calls it once per destroyed instance.
     */
    private fun releaseCountDownLatch() {
        val remaining = PermissionUtil.getPendingCount().updateAndGet {
            if (it > 0) it - 1 else it
        }
        Logger2.debug("StatementActivity", "countDownLatch -> $remaining")
    }
    /**
     * Builds the content of the bottom sheet with the same title, button texts and linked
     * description as the plain dialog.
     */
    private fun createStatementView(): View {
        Logger2.debug("StatementActivity", "createStatement()")
        val view = a_2(
            this, R.style.Widget_COUI_COUIFullPageStatement_Tiny
        )
        view.setButtonText(getString(R.string.dialog_user_statement_positive_button))
        view.setExitButtonText(getString(R.string.dialog_user_statement_negative_button))
        view.setTitleText(getString(R.string.title))

        val description: String = getString(R.string.authorize_description)
        val spanDescription = SpannableStringBuilder(description)
        setHyperLink2(spanDescription, R.string.personal_information_protect_policy)
        // With ANY_RTL, the text is laid out right to left if it contains any strong right-to-left
        // character.
        view.getAppStatement().textDirection = View.TEXT_DIRECTION_ANY_RTL
        // LinkMovementMethod lets the clickable span added by setHyperLink2 receive taps.
        view.getAppStatement().movementMethod = LinkMovementMethod.getInstance()
        view.setAppStatement(spanDescription)

        view.setButtonListener(object : a_2.f_2 {
            // Callback a is the agree action; agreement is stored and the flow continues before
            // the sheet is dismissed.
            override fun a() {
                agreeAndContinue()
                statementDialog?.dismiss()
            }

            // Callback b declines, which closes the sheet and then finishes the activity.
            override fun b() {
                statementDialog?.dismissDialog(this@StatementActivity, true)
            }
        })
        return view
    }

    /**
     * Request code 2 is the one onActivityResult handles; the activity finishes there whatever the
     * user chose in settings.
     */
    private fun openSettings() {
        Logger2.debug("StatementActivity", "goToSettings()")
        val intent: Intent = createPermissionDetailIntent(
            arrayListOf(Manifest.permission.BLUETOOTH_CONNECT)
        )
        startActivityForResult(DisplayUtil.continueIntent(this, intent), 2)
    }

    /**
     * Outcomes by action: USER_STATEMENT gives RESULT_OK at once if agreed, else the panel.
     * TORDEREN gives 0 if agreed, else a preset 20022 and the dialog. BLUETOOTH_CONNECT shows the
     * panel if not agreed, else requests permissions. Any other action finishes.
     */
    private fun handleIntent(intent: Intent) {
        val action = intent.action
        Logger2.debug(
            "StatementActivity",
            "handleEvent: intent.action:$action" +
                    ",isAgreeUserStatement:${StatementHelper.isAgreeUserStatement(this)}"
        )
        Logger2.error("StatementActivity", "actionType: " + intent.action)
        when (action) {
            "oplus.intent.action.CarDigitalKey.USER_STATEMENT" -> {
                actionName = "oplus.intent.action.CarDigitalKey.USER_STATEMENT"
                if (StatementHelper.isAgreeUserStatement(this)) {
                    setResult(RESULT_OK)
                    finish()
                } else {
                    showStatementPanel2()
                }
            }
            "oplus.intent.action.CarDigitalKey.TORDEREN.USER_STATEMENT" -> {
                actionName = "oplus.intent.action.CarDigitalKey.TORDEREN.USER_STATEMENT"
                if (StatementHelper.isAgreeUserStatement(this)) {
                    setResult(0)
                    finish()
                } else {
                    // The 20022 is set before showing, so a caller gets it even if the activity
                    // closes without any listener running.
                    setResult(20022)
                    showStatementDialog()
                }
            }
            "oplus.intent.action.CarDigitalKey.BLUETOOTH_CONNECT" -> {
                actionName = "oplus.intent.action.CarDigitalKey.BLUETOOTH_CONNECT"
                if (!StatementHelper.isAgreeUserStatement(this)) {
                    showStatementPanel2()
                } else {
                    // Request code 1 is the code that onRequestPermissionsResult checks.
                    PermissionUtil.requestBluetoothPermissions(
                        this, 1
                    )
                }
            }
            else -> {
                // A null or unknown action finishes without setting any result.
                Logger2.error("StatementActivity", "handleEvent: Else")
                finish()
            }
        }
    }

    /**
     * Spans the text of stringId inside the description; the block passed to the link object
     * starts the statement page activity. Offsets come from a fresh copy of authorize_description,
     * so builder must hold that same text. Example: "Read the Policy" with "Policy" gives start 9
     * and end 15.
     */
    private fun setHyperLink2(builder: SpannableStringBuilder, stringId: Int) {
        Logger2.debug("StatementActivity", "setHyperLink()")
        val hyperLink = j1.a_2(this)
        hyperLink.a {
            this.startActivity(
                DisplayUtil.continueIntent(
                    this,
                    Intent("com.coloros.bootreg.activity.statementpage")
                )
            )
        }
        val description: String = getString(R.string.authorize_description)
        val spannableString = getString(stringId)
        val policyText: String = spannableString
        // Precondition: the policy text occurs inside the description; otherwise indexOf returns
        // -1, which setSpan does not accept.
        val startIndex: Int = description.indexOf(policyText)
        builder.setSpan(
            hyperLink, startIndex, startIndex + spannableString.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
    }

    /**
     * Used for the USER_STATEMENT and BLUETOOTH_CONNECT actions; both variants agree through
     * agreeAndContinue and decline through dismissDialog.
     */
    private fun showStatementPanel2() {
        Logger2.debug("StatementActivity", "showStatementPanel()")
        // Folded or single-screen devices get a plain dialog instead of the bottom panel
        statementDialog = if (DisplayUtil.isFolded(this) || DisplayUtil.isSingleScreen(this)) {
            val description: String = getString(R.string.authorize_description)
            val spanDescription = SpannableStringBuilder(description)
            setHyperLink2(spanDescription, R.string.personal_information_protect_policy)
            b_2(this).o(R.string.title).T(spanDescription).m(
                R.string.dialog_user_statement_positive_button
            ) { _, _ ->
                agreeAndContinue()
                statementDialog?.dismiss()
            }.i(
                R.string.dialog_user_statement_negative_button
            ) { _, _ ->
                statementDialog?.dismissDialog(this, true)
            }.d(false).r().also {
                it.requireViewById<TextView>(android.R.id.message).movementMethod =
                    a2.b_2.a
            }
        } else {
            COUIBottomSheetDialog(
                this,
                R.style.DefaultBottomSheetDialog
            ).apply {
                setContentView(createStatementView())
                // This listener lasts only until dismissDialog replaces it, so a decline leaves
                // statementDialog set while the activity finishes.
                setOnDismissListener {
                    Logger2.debug("StatementActivity", "statementPanel dismiss")
                    statementDialog = null
                }
                // Only a first press (repeatCount 0) declines; returning false leaves the key
                // unconsumed for the dialog's own handling.
                setOnKeyListener { dialog, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
                        statementDialog?.dismissDialog(this@StatementActivity, true)
                    }
                    false
                }
                d1().dragView.visibility = View.INVISIBLE
                // Touches outside the sheet do not close it, so it closes only through its buttons
                // or the back key.
                setCanceledOnTouchOutside(false)
                s().i0(false)
                show()
            }
        }
    }

    override fun finish() {
        finishing = true
        super.finish()
        Logger2.debug("StatementActivity", "finish()")
    }

    /**
     * Code 2 comes from openSettings; the permission check is only logged, and the activity
     * finishes either way.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            2 -> {
                val result = PermissionUtil.hasBluetoothPermissions(this)
                Logger2.debug("StatementActivity", "onActivityResult result: $result")
                finish()
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Logger2.debug("StatementActivity", "onBackPressed()")
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_authentication)
        window.statusBarColor = Color.TRANSPARENT
        Logger2.debug(
            "StatementActivity",
            "onCreate() isAgreeUserStatement:${StatementHelper.isAgreeUserStatement(this)}"
        )
        handleIntent(intent)
    }

    /**
     * A dialog still showing is dismissed here, before the activity's window goes away.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (statementDialog != null && statementDialog?.isShowing == true) {
            statementDialog?.dismiss()
            statementDialog = null
        }
        releaseCountDownLatch()
        Logger2.debug("StatementActivity", "onDestroy()")
    }

    /**
     * onNewIntent does not call handleIntent, so a new intent reaching a live instance is not
     * acted on.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Logger2.debug("StatementActivity", "onNewIntent()")
    }

    override fun onPause() {
        super.onPause()
        Logger2.debug("StatementActivity", "onPause()")
        // The shared requesting flag is true only between onResume and onPause of this activity.
        PermissionUtil.getRequesting().set(false)
    }

    /**
     * Code 1 comes from requestBluetoothPermissions. If permission is still missing, a dialog
     * offers openSettings, and declining or releasing back finishes. A grant or any other code
     * finishes at once. No result is set here, so the result set earlier stays.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Logger2.debug("StatementActivity", "onRequestPermissionsResult: requestCode:${requestCode}")
        if (requestCode == 1) {
            if (!PermissionUtil.hasBluetoothPermissions(this)) {
                Logger2.debug(
                    "StatementActivity",
                    "onRequestPermissionsResult: not granted the bluetooth connect permission"
                )
                statementDialog = b_2(this).o(R.string.settings_dialog_title)
                    .g(R.string.settings_dialog_message).m(R.string.settings_dialog_positive_button) { _, _ ->
                        openSettings()
                    }.i(R.string.settings_dialog_negative_button) { _, _ ->
                        finish()
                    }.d(false).l { dialog, keyCode, event ->
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                            finish()
                        }
                        // Returning true consumes every key event, so only the back key's release
                        // acts, by finishing.
                        true
                    }.r()
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        Logger2.debug("StatementActivity", "onResume()")
        PermissionUtil.getRequesting().set(true)
    }

    @SuppressLint("ApplySharedPref")
    fun agreeAndFinish() {
        Logger2.debug("StatementActivity", "onAgreeUserStatement()")
        // The TORDEREN caller expects 0 here rather than RESULT_OK.
        setResult(0)
        StatementHelper.setAgreeUserStatement(this, true)
        AccountManager.getInstance().initSdk()
        finish()
    }

    @SuppressLint("ApplySharedPref")
    fun agreeAndContinue() {
        Logger2.debug("StatementActivity", "onAgreeUserStatement()")
        setResult(RESULT_OK)
        StatementHelper.setAgreeUserStatement(this, true)
        AccountManager.getInstance().initSdk()
        if (actionName == "oplus.intent.action.CarDigitalKey.BLUETOOTH_CONNECT") {
            if (!PermissionUtil.hasBluetoothPermissions(this)) {
                PermissionUtil.requestBluetoothPermissions(
                    this, 1
                )
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    // Finishes the given activity once the dialog has been dismissed
    fun Dialog.dismissDialog(activity: Activity, setDimAmount: Boolean) {
        // Replaces any dismiss listener already set, so the TORDEREN listener and the sheet's
        // reset of statementDialog no longer run. Bottom sheets close through their R0 call with
        // the flag; any other dialog is dismissed directly.
        this.setOnDismissListener {
            activity.finish()
        }
        if (this is COUIBottomSheetDialog) {
            this.R0(setDimAmount)
        } else {
            this.dismiss()
        }
    }

    companion object
}
