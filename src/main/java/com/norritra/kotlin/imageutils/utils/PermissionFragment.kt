/*
 * A fragment with no view that asks the system for one runtime permission and reports the outcome
 * through a callback. requestPermission stores the context, type and callback, then adds the
 * fragment to the activity's fragment manager. onCreate then sends the request.
 * onRequestPermissionsResult turns the grant results into a PermissionState, removes the fragment
 * and calls back on a background thread.
 */
package com.norritra.kotlin.imageutils.utils

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log

import com.norritra.kotlin.imageutils.model.Permissions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PermissionFragment : Fragment() {
    val TAG = "PermissionFragment"
    val PERMISSION_REQUEST_CODE = 9900002
    val PERMISSION_ACCESS_CAMERA = 1
    var PERMISSION_ACCESS_GALLERY = 0

    lateinit var currentContext: Context
    lateinit var permission: Permissions.PermissionType
    lateinit var permissionCallback: ((type: Permissions.PermissionType, state: Permissions.PermissionState) -> Unit)

    /**
     * Runs after the add commits, so permission is already set by requestPermission. One that the
     * framework restores has none, and its request is already on screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!::permission.isInitialized)
            return
        val permissionString = mapPermission(permission)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(arrayOf(permissionString), PERMISSION_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are ignored and leave the fragment attached.
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return
        }

        var state: Permissions.PermissionState = Permissions.PermissionState.PERMISSION_GRANTED

        if (permissions.isNotEmpty() && grantResults.isNotEmpty()) {
            // A denial for which no rationale should be shown wins and stops the loop. A denial
            // that still allows a rationale becomes should-ask, and when every permission is
            // granted the state stays granted.
            for (i in permissions.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (!shouldShowRequestPermissionRationale(permissions[i])) {
                        state = Permissions.PermissionState.PERMISSION_DENIED
                        break
                    } else {
                        state = Permissions.PermissionState.PERMISSION_SHOULD_ASK
                    }
                }
            }
        } else {
            // Empty arrays, as when the request is cancelled, count as should-ask.
            state = Permissions.PermissionState.PERMISSION_SHOULD_ASK
        }
        fragmentManager.beginTransaction().remove(this@PermissionFragment).commit()
        // The callback runs on Dispatchers.Default after a 100 ms pause, not on the main thread,
        // so callers that touch UI must switch threads; anything it throws is only logged.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                Thread.sleep(100)
                permissionCallback(permission, state)
            } catch (e: Exception) {
                val errorMessage = "onRequestPermissionsResult coroutine error: $e"
                Log.e(TAG, errorMessage)
            }
        }
    }

    /**
     * The fields must be set before the add commits, since onCreate reads permission.
     */
    fun requestPermission(currentContext: Context, permission: Permissions.PermissionType, callback: ((type:Permissions.PermissionType,state:Permissions.PermissionState) -> Unit)) {
        this.currentContext = currentContext
        this.permission = permission
        this.permissionCallback = callback
        (currentContext as Activity).fragmentManager.beginTransaction().add(0, this).commit()
    }
}
