/*
 * Reports and requests runtime permissions for one context, and offers a way to the settings
 * screen. The public checkPermission first reads a private preference file: a type never requested
 * reports PERMISSION_SHOULD_ASK, and any other type is decided by the platform grant state.
 * requestPermission hands the request to a PermissionFragment on M and later, or grants it at once
 * below M. In both cases it records the type as asked. openSetting either shows
 * OpenSettingAlertDialog or calls openSettingActivity directly.
 */
package com.norritra.kotlin.imageutils.utils

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import com.norritra.kotlin.imageutils.model.AlertInfo
import com.norritra.kotlin.imageutils.model.GlobalSettings
import com.norritra.kotlin.imageutils.model.Permissions

class PermissionChecker(val currentContext: Context) {
    val TAG = "PermissionChecker"
    val PERMISSION_PREF = "permission_preference"

    private val permissionCheckerPref: SharedPreferences by lazy {
        currentContext.getSharedPreferences(PERMISSION_PREF, Context.MODE_PRIVATE)
    }

    /**
     * Checks a mapped permission string with the platform; below M it returns granted without
     * asking the system.
     */
    private fun checkPermission(permission: String): Permissions.PermissionState {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (currentContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return Permissions.PermissionState.PERMISSION_DENIED
            }
        }
        return Permissions.PermissionState.PERMISSION_GRANTED
    }

    /**
     * Reads the per-type flag that requestPermission writes, keyed by the enum name; a missing or
     * unreadable entry counts as not asked.
     */
    private fun isAskedPermission(permission: Permissions.PermissionType): Boolean {
        try {
            return permissionCheckerPref.getBoolean(permission.name, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun checkPermission(permission: Permissions.PermissionType): Permissions.PermissionState {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return Permissions.PermissionState.PERMISSION_GRANTED
        } else {
            // A type never requested is reported as should-ask even when the system already grants
            // it.
            if (!isAskedPermission(permission)) return Permissions.PermissionState.PERMISSION_SHOULD_ASK
        }
        return checkPermission(mapPermission(permission))
    }

    fun openSetting(useNativeAlert:Boolean, alertInfo: AlertInfo) {

        if ( useNativeAlert ) {
            val openSettingDialog = OpenSettingAlertDialog()
            openSettingDialog.openDialog(alertInfo)
        }else{
            openSettingActivity()
        }

    }

    
    fun requestPermission(permission: Permissions.PermissionType,callback: ((permission:Permissions.PermissionType, state:Permissions.PermissionState) -> Unit)) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionFragment = PermissionFragment()
            permissionFragment.requestPermission(currentContext, permission) { p, s ->
                callback(p,s)
            }
        } else {
            // Below M there is no runtime prompt, so the callback runs at once with granted.
            callback(permission, Permissions.PermissionState.PERMISSION_GRANTED)
        }

        // The type is marked as asked as soon as the request starts, before any answer arrives, so
        // later checks go to the system.
        val editor = permissionCheckerPref.edit()
        editor.putBoolean(permission.name, true)
        editor.apply()
    }

    /**
     * openDialog sets alertInfo before the dialog is created; the button labels read it. A dialog
     * that the system re-creates has none, and shows the plain labels.
     */
    class OpenSettingAlertDialog() : DialogFragment() {
        var alertInfo : AlertInfo? = null
        /**
         * Read when the fragment is constructed; openDialog casts it to Activity to reach its
         * fragment manager.
         */
        val currentContext = GlobalSettings.instance().currentContext

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(currentContext)
            builder.setMessage(if (alertInfo != null) "${alertInfo!!.title}\n${alertInfo!!.message}" else "open setting")

            builder.setPositiveButton(alertInfo?.okButtonMessage ?: currentContext.getString(android.R.string.ok)) { dialog, _ ->
                openSettingActivity()
                // Each button removes this fragment itself after it acts.
                fragmentManager.beginTransaction().remove(this).commit()
            }
            builder.setNegativeButton(alertInfo?.cancelButtonMessage ?: currentContext.getString(android.R.string.cancel)) { dialog, _ ->
                fragmentManager.beginTransaction().remove(this).commit()
            }
            return builder.create()
        }

        fun openDialog(alertInfo: AlertInfo) {
            this.alertInfo = alertInfo
            (currentContext as Activity).fragmentManager.beginTransaction().add(0, this).commit()
        }
    }

}
