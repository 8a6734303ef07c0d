/*
 * A modal dialog lists several TermsData entries in a RecyclerView. Its agree button turns the
 * entries into a termsCode-to-checked map, logs and announces each choice, passes the map to
 * TermsOfServiceManager.agree and dismisses. The dialog copies system-bar visibility and cutout
 * mode from the host activity so it looks like part of that screen. The host drives onForeground,
 * onBackground and onConfigurationChanged; the last needs onCreate to have run first because
 * binding is lateinit.
 */
package com.zalvovan.uiview.tos.terms

import android.app.Activity
import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Toast
import com.zalvovan.Log
import com.zalvovan.termsofservice.R
import com.zalvovan.termsofservice.databinding.NmTosMultipleBinding
import com.zalvovan.uiview.tos.TosLog
import com.zalvovan.uiview.tos.TosUtil
import com.zalvovan.uiview.tos.toast.NMToast
import androidx.recyclerview.widget.LinearLayoutManager
import java.util.HashMap

class MultipleTermsDialog(
    private val activity: Activity,
    private val termsDataList: List<TermsData>
) : Dialog(activity) {

    private lateinit var binding: NmTosMultipleBinding
    private val adapter by lazy { MultipleTermsAdapter(this) }
    private val handler = Handler(Looper.getMainLooper())

    var agreementMap: Map<String, Boolean>? = null

    /**
     * Read from the activity's window the first time init needs it, then reused whenever the
     * dialog regains focus.
     */
    private val activitySystemBarsVisibility by lazy {
        TosUtil.getSystemBarsVisibility(activity.window)
    }

    /**
     * Window features must be requested before any content is set, and init runs before onCreate
     * calls setContentView.
     */
    init {
        window?.run {
            requestFeature(android.view.Window.FEATURE_NO_TITLE)
            setBackgroundDrawable(ColorDrawable(Color.parseColor("#7F000000")))
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }

        TosUtil.setSystemBarsVisibility(window, activitySystemBarsVisibility)

        // layoutInDisplayCutoutMode only exists from API 28, so older devices keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window?.attributes?.let { it.layoutInDisplayCutoutMode = activity.window?.attributes?.layoutInDisplayCutoutMode!! }
        }

        // Taps outside the dialog do not close it.
        setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = NmTosMultipleBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window?.run {
            setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            )
        }

        binding.nmTosList.apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = this@MultipleTermsDialog.adapter
        }
        adapter.submitList(termsDataList)

        binding.nmTosAgreeButton.setOnClickListener {
            agree()
        }
    }

    private fun agree() {
        // For example, terms A checked and B unchecked give {A=true, B=false} and send logs with
        // params 1 and 2. If two entries share a termsCode, the later one overwrites the earlier
        // in the map, but both are logged.
        agreementMap = HashMap<String, Boolean>().apply {
            adapter.items.forEach { termsData ->
                val (termsId, agreed) = Pair(termsData.termsCode, termsData.checked)
                put(termsId, agreed)

                val param = if (agreed) 1 else 2
                TosLog.sendPlatformLog("TERMS_OF_SERVICE", "AGREE_MULTI", param, termsId)

                // Because checked selects the branch, each entry can show at most one toast, and
                // only when useAlert is set and that message is non-empty.
                if (termsData.useAlert && termsData.checked && termsData.agreedMessage.isNotEmpty()) {
                    NMToast.makeText(activity, termsData.agreedMessage, Toast.LENGTH_LONG).show()
                }
                if (termsData.useAlert && !termsData.checked && termsData.disagreedMessage.isNotEmpty()) {
                    NMToast.makeText(activity, termsData.disagreedMessage, Toast.LENGTH_LONG).show()
                }
            }
        }

        // agreementMap stays set after dismiss, so callers can read the result afterwards.
        TermsOfServiceManager.agree(
            activity.applicationContext,
            agreementMap!!,
        )
        dismiss()
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        // The width is read again from resources so that a dimension that differs by configuration
        // takes effect. The rows are then rebound.
        binding.nmTosBackground.layoutParams.width = context.resources.getDimensionPixelSize(R.dimen.nm_tos_background_width)
        adapter.notifyDataSetChanged()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            TosUtil.setSystemBarsVisibility(window, activitySystemBarsVisibility)
        }
    }

    /**
     * The window is attached without focus and only made focusable afterwards.
     * onWindowFocusChanged then reapplies the activity's bar visibility.
     */
    override fun show() {
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        super.show()
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    fun onForeground() {
        Log.d(TAG, "onForeground")

        // Pending shows are removed first, so several calls within 300 ms produce a single show.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ show() }, 300L)
    }

    fun onBackground() {
        Log.d(TAG, "onBackground")

        // hide keeps the dialog and its state, so onForeground can show it again.
        hide()
        super.onStop()
    }

    override fun dismiss() {
        // Any exception thrown by the platform dismiss is swallowed.
        try {
            super.dismiss()
        } catch (e: Exception) {}
    }

    companion object {
        private val TAG = MultipleTermsDialog::class.java.name
    }
}
