package com.norritra.kotlin.imageutils.utils

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.norritra.kotlin.imageutils.model.GlobalSettings
import com.norritra.kotlin.imageutils.model.Permissions

/**
 * The platform permission behind each type; from API 33 images have their own media permission.
 */
fun mapPermission(permission: Permissions.PermissionType): String = when (permission) {
    Permissions.PermissionType.PERMISSION_ACCESS_CAMERA -> Manifest.permission.CAMERA
    Permissions.PermissionType.PERMISSION_ACCESS_GALLERY ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE
}

/**
 * Opens this app's details in the system settings, where the user can change its permissions.
 */
fun openSettingActivity() {
    val context = GlobalSettings.instance().currentContext
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
    context.startActivity(intent)
}
