/*
 * Shows a leanback guided-step dialog that offers an app update described by a JSON object, with
 * an Update button and, unless the update is mandatory, a Cancel button. onCreateView adds a
 * hidden progress panel under the guided content. Clicking Update shows that panel and then either
 * opens the system installer for an APK already cached under the version's digits, or builds a
 * download URL from the JSON "path" and starts an ApkDownloadTask aimed at that cache file. Any
 * other action backs out of the activity, and onDestroy cancels whatever task is held in
 * downloadTask. Clicks dereference the progress fields, so they rely on onCreateView having run
 * first.
 */
package app.sbox.leanback.catchontv.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.leanback.app.GuidedStepFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import app.channels.ContentsManager
import app.livetv.guide.ApkDownloadTask
import app.sbox.leanback.catchontv.R
import appinfo.AppInfo
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import org.apache.commons.io.FileUtils

/**
 * Lint's ValidFragment check is suppressed because the update JSON arrives through a non-default
 * constructor rather than fragment arguments.
 */
@SuppressLint(value = ["ValidFragment"])
class AppDialogFragment(val updateInfo: JSONObject) : GuidedStepFragment()
{
    /**
     * Action ids, compared as Long against GuidedAction.id in onGuidedActionClicked.
     */
    private val UPDATE: Int = 1
    private val CANCEL: Int = 2

    override
    fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // Add action buttons
        var action = GuidedAction.Builder(activity)
            .id(UPDATE.toLong())
            .title("Update")
            .build()
        actions.add(action)

        // A missing or non-boolean "mustUpdate" is swallowed and leaves false, so Cancel appears;
        // only true leaves Update as the sole button.
        var mustUpdate = false
        try {
            mustUpdate = updateInfo.getBoolean("mustUpdate")
        } catch (ex: Exception) {
        }
        if (!mustUpdate) {
            action = GuidedAction.Builder(activity)
                .id(CANCEL.toLong())
                .title("Cancel")
                .build()

            actions.add(action);
        }
    }

    override
    fun onGuidedActionClicked(action: GuidedAction) {
        if (UPDATE.toLong() == action.id) {
            titleLabel!!.text = "${"Downloading..."}"
            progressBar!!.progress = 0

            percentLabel!!.text = "0 %"
            // The panel was made invisible in onCreateView and is revealed before any install or
            // download starts.
            progressView!!.visibility = View.VISIBLE
            var url_path: String? = null
            downloadTask = null
            val updateInfo = updateInfo
            // A missing, null or unreadable "version" falls back to "0.0.0".
            val current_version: String? = try {
                if (updateInfo.isNull("version")) "0.0.0" else updateInfo.getString("version")
            } catch (ex: Exception) {
                "0.0.0"
            }

            // Dots are stripped to form the file name, e.g. "1.2.3" becomes "123", giving
            // externalCacheDir/apk/123.apk.
            var version =
                current_version!!.replace(".", "")
            var apkDir = "${activity.externalCacheDir}/apk/"
            // Creates the apk directory and any parents, throwing an IOException if that fails.
            FileUtils.forceMkdir(File(apkDir))
            apkDir += version + ".apk"
            var file: File = File(apkDir)
            var fileExist = file.exists()
            // An existing file is treated as a finished download and handed to the installer
            // without fetching again.
            if (fileExist) {
                try {
                    var intent: Intent
                    var downloadedApk: Uri
                    // From Android N on, file URIs can't be shared with other apps, so a
                    // FileProvider content URI under packageName + ".provider" is used and read
                    // permission is granted.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        downloadedApk = FileProvider.getUriForFile(
                            activity,
                            activity.packageName.toString() + ".provider",
                            File(apkDir)
                        )
                        intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(downloadedApk, "application/vnd.android.package-archive")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        activity.startActivity(intent)

                    } else {
                        intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(Uri.fromFile(file),  "application/vnd.android.package-archive")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(intent)
                    }
                } catch (e: Exception) {
                    // Fall back to launching the package installer directly
                    val i = Intent(Intent.ACTION_VIEW)
                    i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                    i.setClassName(
                        "com.android.packageinstaller",
                        "com.android.packageinstaller.PackageInstallerActivity"
                    )
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(i)
                }
            } else {

                // Without a "path" key, url_path stays null and the check below returns with no
                // download, leaving the panel at 0 %.
                if (this.updateInfo.has("path")) {
                    try {
                        url_path = this.updateInfo.getString("path")
                        if (url_path!!.isEmpty()) {
                            return
                        }
                        var domain = "http://files.example"
                        try {
                            // The host comes from the app config's hostData.dataUB; any lookup
                            // failure keeps the default.
                            domain = ContentsManager.getInstance().appConfig
                                .getJSONObject("hostData").getString("dataUB");
                        }
                        catch (ex:Exception) { }
                        try {
                            // Relative paths are resolved against the data host
                            if (!url_path.startsWith("http")) {
                                // E.g. "apps/x.apk" becomes domain + "/media/apps/x.apk"; anything
                                // starting with "http", https included, is used unchanged.
                                url_path = domain + "/media/" + url_path
                            }
                        } catch (ex: JSONException) {
                        }
                    } catch (ex: JSONException) {
                    }
                }

                if (url_path == null || url_path!!.isEmpty()) {
                    return
                }
                // apkDir now holds the full file path, so the task gets the exact file the next
                // click will check for.
                ApkDownloadTask(this, url_path!!, apkDir).execute()
            }
        } else activity.onBackPressed()
    }

    override
    fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        var tv_guid: GuidanceStylist.Guidance? = null
        try {
            val r = resources
            val name = r.getString(AppInfo.getAppNameResId())
            // optString yields "" when details are missing; HTML markup is reduced to plain text.
            val description = Html.fromHtml(updateInfo.optString("details")).toString()
            val icon = resources.getDrawable(AppInfo.getAppIconResId())
            tv_guid = GuidanceStylist.Guidance(name, description, "", icon)
        } catch (ex: JSONException) {
        }
        return tv_guid!!
    }

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The stock view is extended, not replaced: the progress panel is appended to its
        // content_fragment container.
        val v: View = super.onCreateView(inflater, container, savedInstanceState)
        val cont = v.findViewById(R.id.content_fragment) as ViewGroup
        progressView = LayoutInflater.from(activity).inflate(R.layout.install_progress, null)
        // Invisible rather than gone, so the panel keeps its layout space.
        progressView!!.visibility = View.INVISIBLE
        titleLabel = progressView!!.findViewById(R.id.prog_title_label) as TextView?
        progressBar = progressView!!.findViewById(R.id.percent_progbar) as ProgressBar?
        progressBar!!.max = 100
        percentLabel = progressView!!.findViewById(R.id.prog_percent_label) as TextView?
        cont.addView(progressView)
        return v
    }

    /**
     * Assigned in onCreateView and null until then.
     */
    var progressView: View? = null
    var titleLabel: TextView? = null
    var percentLabel: TextView? = null
    var progressBar: ProgressBar? = null

    var downloadTask: AsyncTask<Void, Long, Boolean>? = null

    override
    /**
     * Cancelling with true lets a running task be interrupted before the fragment goes away.
     */
    fun onDestroy() {
        if (downloadTask != null) {
            downloadTask!!.cancel(true)
        }
        super.onDestroy()
    }


}
