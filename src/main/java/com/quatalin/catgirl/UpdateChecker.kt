/*
 * Fetches version.json on the IO dispatcher, from the update base or else from the API server.
 * Back on the main thread, it compares the file's version_code with the installed app's long
 * version code, and a larger one opens a dialog whose download button views the given url. With
 * manual false, as at the chat screen's start, an up-to-date result or any failure stays silent.
 */
package com.quatalin.catgirl

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** 检查更新：读 version.json，版本号比本机新就弹窗给下载地址；manual 时也告知已是最新或失败 */
object UpdateChecker {
    fun check(activity: Activity, manual: Boolean) {
        // While the update base is blank, the server address serves version.json.
        val base = ServerConfig.UPDATE_BASE.ifBlank { Api.baseUrl }.trimEnd('/')
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val j = withContext(Dispatchers.IO) {
                    Api.client.newCall(Request.Builder().url("$base/version.json").build()).execute().use {
                        // A non-2xx status throws here and ends in the catch, like a network or
                        // parse error.
                        check(it.isSuccessful)
                        // A missing body becomes an empty string, which JSONObject rejects.
                        JSONObject(it.body?.string() ?: "")
                    }
                }
                val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
                if (j.optLong("version_code") > PackageInfoCompat.getLongVersionCode(info)) offer(activity, j)
                else if (manual) toast(activity, "已经是最新版本啦")
            } catch (e: Exception) {
                if (manual) toast(activity, "检查更新失败，等会儿再试试？")
            }
        }
    }

    private fun offer(activity: Activity, j: JSONObject) {
        AlertDialog.Builder(activity)
            .setTitle("发现新版本 ${j.optString("version_name")}")
            .setMessage(j.optString("notes"))
            .setPositiveButton("去下载") { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(j.optString("url"))))
            }
            .setNegativeButton("以后再说", null)
            .show()
    }

    private fun toast(activity: Activity, m: String) = Toast.makeText(activity, m, Toast.LENGTH_SHORT).show()
}
