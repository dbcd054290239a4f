/*
 * Builds a bug report on a background thread and uploads it through the client connector.
 * doInBackground takes the user's description, collects the package version, an install time read
 * from the APK, device build fields and the current user, and writes them as a header into a temp
 * file in the cache directory. It then appends the full logcat dump captured by running the logcat
 * command. The file is sent under a "bugreport/" resource name built from the current time.
 * onPostExecute runs on the UI thread and, for a true result, broadcasts an intent named after the
 * package.
 */
package smile.android.api.util;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import smile.android.api.client.ClientUtils;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileLocation;

/**
 * Writes device and app details together with the logcat output to a temp file
 * and sends it to the server as a bug report.
 */
public class SengLog extends AsyncTask<Object, Void, Boolean> {
    @Override
    protected Boolean doInBackground(Object... params) {
        // Only params[1] is read, so callers must pass at least two arguments with a String in the
        // second slot; otherwise an index or cast exception is thrown.
        String description = (String) params[1];
        // The connector is checked first because the header later reads the user id and login from
        // it; with no singleton or connector nothing is written.
        if(ClientSingleton.getClassSingleton() == null || ClientSingleton.getClassSingleton().getClientConnector() == null){
            return false;
        }

        // Get the package info of the package name.
        final PackageInfo pkg;
        try {
            // Flags 0 request only basic package info; its versionName goes into the header, and a
            // lookup failure aborts the report.
            pkg = ClientSingleton.getClassSingleton().getPackageManager().getPackageInfo(
                ClientSingleton.getApplicationContext().getPackageName(),
                0);
        } catch (final Exception ex) {
            ex.printStackTrace();
            return false;
        }

        ClientUtils.checkPermissions();

        // Device name, prefixed with the manufacturer unless the model already starts with it.
        String id = Build.MODEL;
        // Avoids doubling the maker name: with manufacturer ABC, model "ABC 12" stays as it is
        // while model "Z9" becomes "ABC Z9". The check is case-sensitive.
        if (id.startsWith(Build.MANUFACTURER) == false) {
            id = Build.MANUFACTURER + " " + id;
        }

        File tmpFile;
        InputStreamReader reader = null;
        FileWriter fWriter = null;
        try {
            // The temp file gets a generated name with prefix Client and suffix .txt; a failure
            // here falls to the outer catch and the method returns false.
            tmpFile = File.createTempFile("Client", ".txt", FileLocation.getCacheDirectory());
            tmpFile.deleteOnExit();
            try{
                String logType;
                // On API level 15 and below the command adds a list of filter specs; newer levels
                // dump all buffered entries with timestamps. The -d flag makes logcat exit after
                // dumping, so the copy loop below reaches end of stream.
                if (Build.VERSION.SDK_INT <= 15) {
                    logType = "logcat -d -v time *:v *:i *:d libc:v libc:d dalvikvm:v System.err:v *:s *:e";
                } else {
                    logType = "logcat -d -v time";
                }
                // The process output is read only after the header is written, so the logcat text
                // always follows the header in the file.
                Process process = Runtime.getRuntime().exec(logType);
                reader = new InputStreamReader(process.getInputStream());
            }
            catch (final IOException e) {
                ClientApplication.errorToLog(e);
                return false;
            }

            String installed = "";
            try {
                final ApplicationInfo ai = ClientSingleton.getClassSingleton().getPackageManager().getApplicationInfo(
                    ClientSingleton.getApplicationContext().getPackageName(), 0);
                // The time stored on the META-INF/MANIFEST.MF entry of the APK at sourceDir is
                // reported as the install time; if the entry is missing or reading fails, the
                // field stays empty.
                try (final ZipFile zf = new ZipFile(ai.sourceDir);) {
                    final ZipEntry ze = zf.getEntry("META-INF/MANIFEST.MF");
                    if (ze != null) {
                        long time = ze.getTime();
                        // The cast relies on getInstance returning a SimpleDateFormat, which gives
                        // the default locale's short date and time pattern.
                        SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getInstance();
                        dateFormat.setTimeZone(TimeZone.getDefault());
                        installed = dateFormat.format(new Date(time));
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            } catch (final PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
            try {
                fWriter = new FileWriter(tmpFile);
                DateFormat formatter = DateFormat.getDateTimeInstance();
                String dateString = formatter.format(Calendar.getInstance().getTime());
                fWriter.write("Date: " + dateString + "\n");
                fWriter.write("------------------------------------\n");
                fWriter.write("Android version: " + Build.VERSION.SDK_INT + "\n");
                fWriter.write("Device: " + id + "\n");
                fWriter.write("Manufacturer: " + Build.MANUFACTURER + "\n");
                fWriter.write("Arch: " + System.getProperty("os.arch") + "\n");
                fWriter.write("CPU_ABI: " + Build.CPU_ABI + "\n");
                fWriter.write("CPU_ABI2: " + Build.CPU_ABI2 + "\n");
                fWriter.write("Serial: " + Build.SERIAL + "\n");
                fWriter.write("BootLoader: " + Build.BOOTLOADER + "\n");
                fWriter.write("Build ID: " + Build.FINGERPRINT + "\n");
                fWriter.write("Package name: "+ClientSingleton.getApplicationContext().getPackageName()+"\n");
                fWriter.write("App version: "+pkg.versionName+"\n");
                fWriter.write("App installed: "+installed+"\n");
                fWriter.write("------------------------------------\n");
                fWriter.write("userid: "+ ClientSingleton.getClassSingleton().getClientConnector().getUserId() +"\n");
                fWriter.write("login: "+ ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false) +"\n");
                fWriter.write("Description:\n");
                fWriter.write(description+"\n");
                fWriter.write("------------------------------------\n");
                char[] cbuf = new char[10000];
                int n;
                // Copies the logcat stream in chunks of up to 10000 chars until read returns -1 at
                // end of stream.
                while ((n = reader.read(cbuf, 0, 10000)) != -1) {
                    fWriter.write(cbuf, 0, n);
                }
                // Both streams are closed here so the file is flushed before sendFile reads it;
                // the finally block closes them again, which has no further effect on a closed
                // stream.
                reader.close();
                fWriter.close();
                try {
                    if(ClientSingleton.getClassSingleton().getClientConnector() != null) {
                        SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getInstance();
                        dateFormat.setTimeZone(TimeZone.getDefault());
                        String sendLog = dateFormat.format(new Date(System.currentTimeMillis()));
                        // Dots, spaces, colons and slashes become underscores, so the timestamp
                        // forms a single name under "bugreport/" with no extra path separators.
                        sendLog = sendLog.replace(".", "_").replace(" ", "_").replace(":", "_").replace("/", "_");
                        String resourceName = "bugreport/" + sendLog + "_client.txt";
                        ClientSingleton.toLog("SendLog", "resource="+resourceName+" file=" + tmpFile);
                        ClientSingleton.getClassSingleton().getClientConnector().sendFile(resourceName, tmpFile);
                        return true;
                    }
                    // Returns false if the connector had gone away meanwhile; exceptions from
                    // sending are logged and also yield false.
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } catch (final IOException ex) {
                // Write errors are only logged; after the finally block closes the streams,
                // execution reaches the final return false.
                ClientApplication.errorToLog(ex);
            } finally {
                // Close the writer unconditionally, whatever the
                // state of the log
                if (null != fWriter) {
                    try {
                        fWriter.close();
                    } catch (IOException e) {
                        ClientApplication.errorToLog(e);
                    }
                }
                if (null != reader) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        ClientApplication.errorToLog(e);
                    }
                }
            }
        }
        catch (final IOException ex1) {
            ex1.printStackTrace();
        }
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(Boolean result) {
        // Only a true result triggers the broadcast; its action is the package name plus
        // .SensorRestarterBroadcastReceiver, and any failure to send it is ignored.
        if(result) {
            ClientSingleton.toLog("SendLog", "send SensorRestarterBroadcastReceiver");
            final Intent intent = new Intent(ClientSingleton.getApplicationContext().getPackageName() + ".SensorRestarterBroadcastReceiver");
            try {
                ClientSingleton.getApplicationContext().sendBroadcast(intent);
            }
            catch (final Exception e1) {}
        }
        super.onPostExecute(result);
    }
}
