/*
 * Downloads a file from a URL to a local path on a background thread with OkHttp, reports byte
 * progress to the owning dialog fragment, and on success opens the saved file with the system
 * package installer. doInBackground streams the response body to disk in 4096-byte chunks and
 * returns false on a status other than 200 or 201, an I/O error, cancellation or a size mismatch.
 * onProgressUpdate turns byte counts into a percentage for the fragment's progress bar and label.
 * onCancelled aborts the in-flight call. onPostExecute uses the shared cancelled flag and the
 * result to choose between launching the installer, showing a failure title, or doing nothing.
 */
package app.livetv.guide;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.sbox.leanback.catchontv.ui.AppDialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

public final class ApkDownloadTask extends AsyncTask<Void, Long, Boolean> {
   
   public final AppDialogFragment fragment;
   
   public final String url;
   
   /**
    * Holds the target path; doInBackground writes to it and onPostExecute builds the installer URI
    * from it.
    */
   public final Ref.ObjectRef<String> filePath;
   
   /**
    * Assigned in doInBackground before the request executes; onCancelled expects it to be non-null
    * when it runs.
    */
   public Call call;
   
   /**
    * Reset to false when doInBackground starts and set to true by onCancelled; onPostExecute
    * checks it before touching the UI.
    */
   public boolean cancelled;
   
   public ApkDownloadTask(AppDialogFragment owner, String fileUrl, String path) {
      super();
      fragment = owner;
      url = fileUrl;
      filePath = new Ref.ObjectRef<>();
      filePath.element = path;
   }
   
   @Override
   public Boolean doInBackground(Void... voids) {
      // Hands this task to the fragment before any network work starts.
      fragment.setDownloadTask(this);
      cancelled = false;
      // A missing or non-string "offerDl" value is ignored, and the download goes ahead either
      // way.
      if (fragment.getUpdateInfo().has("offerDl")) {
         try {
            String offerDl = fragment.getUpdateInfo().getString("offerDl");
            Intrinsics.areEqual(offerDl, "drb");
         } catch (JSONException e) {
      
         }
      }
      OkHttpClient client = new OkHttpClient.Builder().build();
      Request request = new Request.Builder().url(url)
                                .method("GET", null)
                                .build();
      call = client.newCall(request);
      try {
         Response response = call.execute();
         // Only 200 and 201 count as success; any other code, such as 206 or 404, closes the
         // response and fails with no file written.
         if (response.code() != 200 && response.code() != 201) {
            response.close();
            return Boolean.FALSE;
         }
         InputStream is = response.body().source().inputStream();
         int bufferSize = 4096;
         int len;
         byte[] buffer = new byte[bufferSize];
         // OkHttp reports -1 when the length is unknown; in that case progress shows no percentage
         // and the size check below is skipped.
         long totalBytes = response.body().contentLength();
         File targetFile = new File(filePath.element);
         OutputStream fos = new FileOutputStream(targetFile);
         long totalBytesRead = 0;
         boolean completed = true;
         // Publishes a zero starting point so the UI can reset before the first chunk arrives.
         publishProgress(0L, totalBytes);
         while ((len = is.read(buffer)) != -1) {
            fos.write(buffer, 0, len);
            totalBytesRead += len;
            publishProgress(totalBytesRead, totalBytes);
            // Cancellation is checked after each chunk is written, so a partial file exists until
            // the check below deletes it.
            if (isCancelled()) {
               completed = false;
               break;
            }
         }
         fos.flush();
         fos.close();
         // drop the file when the download was interrupted or its size, when known, does not match
         if (!completed || (totalBytes != -1 && totalBytesRead != totalBytes)) {
            // For example, a 10,000-byte body that stops after 8,192 bytes is deleted and reported
            // as a failure.
            targetFile.delete();
            return Boolean.FALSE;
         }
      } catch (IOException e) {
         // Covers errors from execute, read and write; a call cancelled by onCancelled also ends
         // here as an IOException.
         return Boolean.FALSE;
      }
      return Boolean.TRUE;
   }
   
   @Override
   public void onCancelled(Boolean result) {
      super.onCancelled(result);
      // Sets the flag first, then cancels the call so that a blocked read in doInBackground stops.
      cancelled = true;
      Call curCall = call;
      Intrinsics.checkNotNull(curCall);
      curCall.cancel();
   }
   
   @Override
   public void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      // Does nothing if the task was cancelled or the fragment is no longer attached to an
      // activity.
      if (!cancelled && (fragment.getActivity() != null)) {
         Intrinsics.checkNotNull(result);
         if (result && !cancelled) {
            try {
               // From API 24 (N) a content URI from FileProvider with authority
               // "<package>.provider" and a read grant is used; the provider's paths must cover
               // filePath. Older releases take a plain file URI.
               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                  String authority = fragment.getActivity()
                                             .getPackageName() + ".provider";
                  File apkFile = new File(filePath.element);
                  Uri fileUri = FileProvider.getUriForFile(fragment.getActivity(), authority, apkFile);
                  Intent apkIntent = new Intent(Intent.ACTION_VIEW);
                  apkIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                  apkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  apkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  fragment.getActivity()
                          .startActivity(apkIntent);
               } else {
                  Intent apkIntent = new Intent(Intent.ACTION_VIEW);
                  apkIntent.setDataAndType(Uri.fromFile(new File(filePath.element)), "application/vnd.android.package-archive");
                  apkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  fragment.getActivity()
                          .startActivity(apkIntent);
               }
            } catch (Exception e) {
               // If starting the installer throws, it retries with a file URI sent explicitly to
               // the com.android.packageinstaller activity.
               Intent intent = new Intent(Intent.ACTION_VIEW);
               intent.setDataAndType(Uri.fromFile(new File(filePath.element)), "application/vnd.android.package-archive");
               intent.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               fragment.getActivity().startActivity(intent);
            }
         } else {
            // A false result, meaning a bad status, an I/O error or a size mismatch, shows the
            // failure text in the title.
            fragment.getTitleLabel()
                    .setText("Download Fail!!");
         }
      }
   }
   
   @Override
   public void onProgressUpdate(Long[] values) {
      // Errors from updating the fragment's views are swallowed, so a progress tick can never end
      // the task.
      try {
         // an unknown length (-1) gives no percentage
         if (values[1] <= 0) return;
         // Integer percentage with truncation: for example, 2,048 of 8,192 bytes gives 25, and
         // 8,191 of 8,192 gives 99.
         long progress = values[0] * 100 / values[1];
         fragment.getProgressBar()
                 .setProgress((int) progress);
         String percentText = String.format("%d %%", progress);
         fragment.getPercentLabel()
                 .setText(percentText);
      } catch (Exception ignored) {
      }
   }
   
}
