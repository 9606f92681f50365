/*
 * Compares the installed app's versionName with the version string the update service publishes.
 * When they differ, it downloads the new APK to external storage, checks that it is signed like
 * the installed app and starts the system installer for it. The delegate gets true when no update
 * was started. It gets false when one was started, when the signature check rejected the file, or
 * when anything threw. The progress dialog shows a check message from onPreExecute until
 * onPostExecute.
 */
package dorravik.dk.itnvision.dorravik.background_tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;

import dorravik.dk.itnvision.dorravik.R;

public class CheckNewVersionAsyncTask extends AsyncTask<String, Integer, Boolean> {
    private static final String APP_NAME = "dorravik_v2";
    private static final String APP_PATH = "https://updates.example/dorravik.apk";
    /**
     * Built once when the class loads; each download overwrites this file.
     */
    private static final String SAVE_PATH = Environment.getExternalStorageDirectory() + "/dorravik.apk";
    private static final String CHECK_VERSION_URL = "https://updates.example/api/dorravik/v1/GetVersion?";

    private static final String VERSION_PARAM = "app";

    private Context context;
    public NewVersion delegate = null;
    private ProgressDialog pDialog;

    public interface NewVersion{
        void isVersionOK(Boolean isOk);
    }

    public CheckNewVersionAsyncTask(Context c, NewVersion listener){
        context = c;
        delegate = listener;
        pDialog = new ProgressDialog(c);
    }

    @Override
    protected void onPreExecute() {
        pDialog.setIndeterminate(false);
        pDialog.setMessage(context.getResources().getString(R.string.checkNewVersionTxt));
        pDialog.setCancelable(false);
        pDialog.show();
    }

    @Override
    protected void onPostExecute(Boolean isok) {
        super.onPostExecute(isok);
        if(null != pDialog && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        delegate.isVersionOK(isok);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            Uri buildeuri = Uri.parse(CHECK_VERSION_URL).buildUpon().appendQueryParameter(VERSION_PARAM, APP_NAME).build();
            URL url = new URL(buildeuri.toString());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getInputStream();

            // getInputStream above throws for an error status, so the code here is 200 or another
            // non-error code. Any code other than 200 falls through to true.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = new BufferedInputStream(connection.getInputStream());
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                Gson gson = new GsonBuilder().create();
                String version = gson.fromJson(r, String.class);
                // A missing or blank version counts as up to date.
                if(null != version && version.trim().length() > 0) {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    String appVersion = pInfo.versionName;
                    // Any difference counts, not just a newer version: published 1.2 against
                    // installed 1.3 also starts an update. Surrounding whitespace in the reply is
                    // ignored.
                    if (!appVersion.equals(version.trim())) {
                        // a different version is published: download and install it
                        updateApplication();
                        // False is also returned when updateApplication deleted a file that failed
                        // the signature check, since it returns normally in that case.
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only through the empty catch, so any exception in the check or the download
        // reports false.
        return false;
    }

    /**
     * Opens one connection to read the content length and a second stream through openStream for
     * the bytes. It writes them to SAVE_PATH in 1 KB chunks and publishes percent progress, so
     * after 512 of 2048 bytes it publishes 25. The file is installed only if
     * isSignedAsInstalledApp accepts it; otherwise it is deleted.
     */
    private void updateApplication() throws Exception{
        int count;
        URL url = new URL(APP_PATH);
        URLConnection conection = url.openConnection();
        conection.connect();
        // this will be useful so that you can show a tipical 0-100%
        // progress bar
        int lenghtOfFile = conection.getContentLength();

        // download the file
        InputStream input = new BufferedInputStream(url.openStream());
        OutputStream output = new FileOutputStream(SAVE_PATH);

        byte data[] = new byte[1024];

        long total = 0;

        while ((count = input.read(data)) != -1) {
            total += count;
            // publishing the progress....
            publishProgress((int) (total * 100 / lenghtOfFile));
            output.write(data, 0, count);
        }

        output.flush();
        output.close();
        input.close();

        File apkFile = new File(SAVE_PATH);
        if (!isSignedAsInstalledApp(apkFile)) {
            apkFile.delete();
            return;
        }

        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        // The new-task flag is needed to start an activity from a context that is not itself an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Reads the signatures from the downloaded archive and rejects it when it cannot be parsed,
     * has no signatures or names another package. It then loads the installed app's signatures and
     * returns true only when both sets are equal, so their order does not matter.
     */
    private boolean isSignedAsInstalledApp(File apkFile) throws Exception {
        PackageManager pm = context.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !context.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
            return false;
        }
        return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
                .equals(new HashSet<Signature>(Arrays.asList(installedInfo.signatures)));
    }
}
