/*
 * Builds timestamped zip archives of the app's .log files and deletes old archives. archiveLogs
 * picks a target folder through chooseLogDirectory, trying the preference path, the resource path
 * and external storage before the internal logs folder. compressLogs zips every .log file in the
 * app files directory into a fixed temporary zip and moves it to the target; archiveLogs then
 * restricts permissions with chmod and posts a log-changed callback. pruneOldLogs removes archives
 * by age and total size in the external and internal folders only, so archives in the preference
 * or resource folders are never pruned here. All calls share one temporary zip name, so archiving
 * runs must not overlap.
 */
package com.pelvitec.Z7.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.CallbackType2;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.util.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogFileHelper {
    private static final String Z7LOGFILEHELPER = "Z7LogFileHelper";
    /**
     * Prefix and suffix must stay in step with ArchiveFileFilter, which is how pruning recognises
     * archives built here.
     */
    private static final String ZIP_FILE_PREFIX = "z7-android-logs-";
    /**
     * Names resolve only to the second, so two archives created in the same folder within one
     * second get the same name.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd_kk-mm-ss";
    private static final String ZIP_FILE_SUFFIX = ".zip";
    /**
     * Fixed name in the app files directory, shared by every compressLogs call; it ends in .zip
     * but lacks the prefix and doesn't end in .log, so neither filter picks it up.
     */
    private static final String TEMP_ZIP_FILE_NAME = "logs_temp.zip";
    /**
     * Subfolder of the files directory, kept apart from the .log files that sit directly in the
     * files directory root.
     */
    private static final String DEFAULT_ANDROID_LOG_FOLDER = "logs";
    private Context context;
    
    public LogFileHelper(Context context){
        this.context = context;    
    }
    
    /**
     * Archives the current logs in a timestamped zip archive and tries to
     * clean up old archives which are older than 5 days (also keeps the
     * archived logs to maximum of 15MB for external storage).
     * Similarly the archives in internal storage are cleaned up.
     */
    public void rotateLogs() {
        
        // Create current archive in the default location
        createDefaultArchive();

        // Prune external and internal logs
        pruneOldLogs();

    }

    /**
     * Creates the default log archive, in the first usable of the preferred,
     * the configured and the external storage folders. If none is usable the
     * internal storage will be used.
     * 
     * @return full path of archive file
     */
    public String createDefaultArchive() {

        // A null folder makes archiveLogs call chooseLogDirectory, which may create the chosen
        // folder as a side effect.
        return archiveLogs(null);
    }

    /**
     * Gathers the logs to an archive. If the archiveFolder is null, a suitable
     * default location is used. If a suitable default path can't be found, the
     * application's data directory is used.
     * 
     * @param archiveFolder folder where archive should be located, if null a default
     *            location is used
     * @return full path of archive file
     */
    public String archiveLogs(File archiveFolder) {

        // Resolve folder in case the given one is null
        File folder = archiveFolder == null ? resolveLogDirectory() : archiveFolder;

        // Construct a new archive file object with current time formatted
        // in the file name with the prefix and suffix.
        File archive = new File(folder, buildArchiveName());

        try {
            // Start copying the logs to the temporary archive
            compressLogs(archive);
            // The chmod result is ignored; the archive ends up mode 600 only if the command
            // succeeded.
            setPermissions(archive);
            // Notify of log changes
            notifyLogChanged(); 
            // compressLogs logs and swallows its own I/O errors, so a non-null path does not prove
            // the archive was written.
            return archive.getAbsolutePath();
        } catch (FileNotFoundException e) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.logThrown(Level.WARNING, Z7LOGFILEHELPER, "Failed to compress logs at " + folder, e);
            }
            return null;
        }
    }

    /**
     * Prune old log archive zip files from internal and external storage
     */
    public void pruneOldLogs() {
        // External limits are 5 days and 15,728,640 bytes, internal 3 days and 5,242,880 bytes; an
        // unmounted external store yields null and is skipped.
        pruneDirectory(getExternalStorageLogDirectory(), 5, 15 * 1024 * 1024);
        pruneDirectory(getInternalLogDirectory(), 3, 5 * 1024 * 1024);
    }

    /**
     * Listing of log files in logging folder
     * 
     * @return array of log files
     */
    public File[] listLogFiles() {
        // Looks only at the files directory root, not subfolders; File.listFiles returns null if
        // the directory can't be listed.
        return context.getFilesDir().listFiles(new LogFileFilter());
    }

    /**
     * Removes archive files older than maxFileAgeDays, and files that would
     * take the accumulated archive size above minTotalStorageBytes.
     * 
     * @param dir to prune off
     * @param maxFileAgeDays maximum age in days of files to keep
     * @param minTotalStorageBytes accumulated archive size above which further
     *            files are removed
     */
    private void pruneDirectory(File dir, int maxFileAgeDays, long minTotalStorageBytes) {
        // Null arrives here when external storage is not mounted, and the directory is then left
        // untouched.
        if (dir != null) {
            List<File> files = listArchiveFiles(dir);
            // Sorts in place, so the list must be mutable; which files survive the size cap
            // depends entirely on this comparator's order.
            Collections.sort(files, new ModifiedTimeComparator(this));

            // preparations for date operations
            Calendar maxFileAge = Calendar.getInstance();
            maxFileAge.add(5, -maxFileAgeDays);
            // Any archive last modified before this instant is deleted whatever the running size.
            long thresholdMillis = maxFileAge.getTimeInMillis();

            long storageCount = 0;
            // iterate files, calculating total size consumed by archives
            for (File file : files) {
                // check both limits (size or date)
                long fileSize = file.length();
                // The storageCount > 0 test means the first file in sort order is never removed
                // for size, only for age. With a 15 MB cap and files of 10, 4 and 3 MB: 10 is
                // kept, 10+4=14 is kept, 14+3=17 exceeds the cap and is deleted, and because the
                // deleted size is still counted every later file is deleted too.
                if ((storageCount > 0 && storageCount + fileSize > minTotalStorageBytes)
                        || thresholdMillis > file.lastModified()) {
                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, Z7LOGFILEHELPER, "Removing log file " + file + " (" + new Date(file.lastModified()) + ")");
                    }
                    // The delete result isn't checked, and the file's size is added to the total
                    // either way.
                    file.delete();
                }
                // every file is counted, whether deleted or not
                storageCount += fileSize;
            }
        } // folder null
    }

    /**
     * Creates a fresh list of archive files in a folder
     * 
     * @param folder folder where to search archives
     * @return a list of the archives in the given folder
     */
    private List<File> listArchiveFiles(File folder) {
        List<File> archiveFiles = new ArrayList<File>();
        // A missing, unreadable or non-directory folder yields an empty list, so pruning does
        // nothing.
        if (!folder.exists() || !folder.canRead() || !folder.isDirectory()) {
            return archiveFiles;
        }
        // listFiles returns null on an I/O error, which is treated as no archives.
        File[] files = folder.listFiles(new ArchiveFileFilter());
        if (null != files) {
            for (File file : files) {
                archiveFiles.add(file);
            }
        }
        return archiveFiles;
    }

    private void ensureDirectory(File directory) {
        // mkdirs does nothing if the folder exists and its result is ignored; chmod 700 is
        // attempted in both cases.
        directory.mkdirs();
        setPermissions(directory);
    }

    /**
     * Copies log files over to an archive.
     * @param dest path to log archive
     */
    private void compressLogs(File dest) throws FileNotFoundException {
        ZipOutputStream out=null;
        try {

            File temp = context.getFileStreamPath(TEMP_ZIP_FILE_NAME);
            // Opening the stream truncates any temp zip left from an earlier run.
            out = new ZipOutputStream(new FileOutputStream(temp));
            
            final File[] listLogFiles = context.getFilesDir().listFiles(new LogFileFilter());
            // The finally block still runs on this early return, so close and move are attempted
            // with an entry-less zip.
            if (listLogFiles == null)
                return;
            for (File logFile : listLogFiles) {
                // An IOException from any file ends the loop; the remaining files are skipped but
                // the partial zip is still closed and moved.
                addToArchive(out, logFile);
            }
        } catch (IOException e) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.logThrown(Level.WARNING, Z7LOGFILEHELPER, "Failed to compress logs to " + dest, e);
            }
        } finally {
            // Close and move happen only if the temp stream was opened.
            if(out != null){
                try {
                    out.close();
                } catch (IOException ioe) {
                    if (Z7Logger.isLoggable(Level.FINE)) {
                        Z7Logger.log(Level.FINE, Z7LOGFILEHELPER, "Failed to close output");
                    }
                }
                try{
                    // Moves the closed temp zip to the chosen archive path.
                    CommonUtils.moveFile(context.getFileStreamPath(TEMP_ZIP_FILE_NAME), dest);
                }catch(IOException ioe){
                    if (Z7Logger.isLoggable(Level.INFO)) {
                        Z7Logger.log(Level.INFO, Z7LOGFILEHELPER, "failed to move, keeping in internal");
                    }
                    // On move failure, renames dest to a freshly timestamped name in the files
                    // directory root, which the pruned folders don't include.
                    dest.renameTo(context.getFileStreamPath(buildArchiveName()));
                }
            }
        }
    }

    /**
     * Add one file to the archive
     * 
     * @param out output stream
     * @param file file to copy to the output
     * @throws IOException
     */
    private void addToArchive(ZipOutputStream out, File file) throws IOException {

        int bytesRead = 0;
        // 102,400-byte copy buffer reused for the whole file.
        byte[] data = new byte[100 * 1024];
        FileInputStream fi = null;

        // create a zip entry for this file
        try {
            // Entries use the bare file name; all sources come from one directory, so names don't
            // collide.
            out.putNextEntry(new ZipEntry(file.getName()));

            fi = new FileInputStream(file);
            // read returns -1 at end of file, which ends the copy.
            while ((bytesRead = fi.read(data)) > 0) {
                out.write(data, 0, bytesRead);
            }
        } catch (FileNotFoundException fnfe) {
            // The entry was already opened, so an unreadable file leaves an empty entry in the
            // archive.
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, Z7LOGFILEHELPER, "Could not open file " + file + " for reading");
            }
        } finally {
            // Closing the entry in every case lets the next putNextEntry start cleanly; other
            // IOExceptions still propagate to compressLogs.
            out.closeEntry();
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                    if (Z7Logger.isLoggable(Level.WARNING)) {
                        Z7Logger.logThrown(Level.WARNING, Z7LOGFILEHELPER, "Failed to close fileinputstream", e);
                    }
                }
            }
        }
    }

    /**
     * @return default name for archive, with time in name
     */
    private String buildArchiveName() {
        // Prefix, formatted current time and .zip, e.g. z7-android-logs- followed by date,
        // underscore, time and .zip.
        return ZIP_FILE_PREFIX + DateFormat.format(TIME_FORMAT, System.currentTimeMillis()) + ZIP_FILE_SUFFIX;
    }

    private boolean setPermissions(File file) {
        boolean result = false;
        // Owner-only access: 700 lets the owner enter directories, 600 gives read and write on
        // files.
        String mode = (file.isDirectory()) ? "700" : "600";
        // The joined command string is used only in log messages; the actual exec uses the
        // argument array.
        StringBuilder cmd = new StringBuilder();
        cmd.append("chmod ").append(mode).append(" ");
        cmd.append(file.getAbsolutePath());

        try {
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, Z7LOGFILEHELPER, "Executing " + cmd.toString());
            }
            // pass the path as a single argument so that spaces in it are kept
            int exitValue = Runtime.getRuntime().exec(new String[] {"chmod", mode, file.getAbsolutePath()}).waitFor();
            if (Z7Logger.isLoggable(Level.FINEST)) {
                Z7Logger.log(Level.FINEST, Z7LOGFILEHELPER, "...execution finished: " + exitValue);
            }
            // True only for exit status 0; every caller shown ignores the result.
            result = (exitValue == 0);
        } catch (IOException ioe) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.logThrown(Level.WARNING, Z7LOGFILEHELPER, "Failure at executing " + cmd.toString(), ioe);
            }
        } catch (SecurityException se) {
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.logThrown(Level.WARNING, Z7LOGFILEHELPER, "No permission to execute " + cmd.toString(), se);
            }
        } catch (InterruptedException ie) {
            // An interrupted wait returns false like any other failure.
            if (Z7Logger.isLoggable(Level.FINE)) {
                Z7Logger.log(Level.FINE, Z7LOGFILEHELPER, "Interrupted " + cmd.toString());
            }
        }
        return result;
    }

    /**
     * Notifies the logger and dispatches the
     * Z7_CALLBACK_LOG_LEVEL_CHANGED event.
     */
    private void notifyLogChanged() {
        Z7Logger.switchToService();
        // The callback carries no details object.
        Object details = null;
        CallbackDispatcher.postCallback(CallbackType2.Z7_CALLBACK_LOG_LEVEL_CHANGED, details);
    }

    /**
     * Folder path where zip files should be archived.
     * @return log file folder
     */
    private File resolveLogDirectory() {
        // Simply delegates; the folder may not exist yet.
        File logPrimaryFolder = chooseLogDirectory(); // the file might not exist but the top parent
        return logPrimaryFolder;
    }

    /**
     * Selects the folder where to create the default zip log archive: the
     * folder from preferences, then the folder from resources, then the
     * external storage folder, the first one that is writable. Otherwise the
     * internal log folder is used.
     * 
     * @return Directory log files are archived into
     */
    private File chooseLogDirectory(){

        // Each candidate is created and chmodded only once it passes isWritableDirectory.
        File chosen = null;
        File client = getPreferredLogDirectory();
        if (client != null && isWritableDirectory(client)) {
            ensureDirectory(client);
            chosen = client;
        } else {
            File folder = getDefaultResourceDirectory();
            if (folder != null && isWritableDirectory(folder)) {
                ensureDirectory(folder);
                chosen = folder;
            } else {
                folder = getExternalStorageLogDirectory();
                if (folder != null && isWritableDirectory(folder)) {
                    ensureDirectory(folder);
                    chosen = folder;
                } else {
                    // Finally we use the internal folder
                    folder = getInternalLogDirectory();
                    // The internal fallback is used without a writability check.
                    ensureDirectory(folder);
                    chosen = folder;
                }
            }
        }
        return chosen;
    }

    /** If the Directory exists and is writable.  Or if it doesn't exist, but a File may be created at its destination **/
    private boolean isWritableDirectory(File dir){
        // Only the immediate parent is checked, so /a/b/c with /a/b missing is rejected because
        // the missing parent can't report writable.
        return (!dir.exists() && dir.getParentFile() != null && dir.getParentFile().canWrite())
            || (dir.isDirectory() && dir.canWrite());
    }
    
    /**
     * Retrieve location suggested by client, from preferences.
     * @return directory to save archive into, or null if none is set.
     */
    private File getPreferredLogDirectory() {
        // UnsharedCommon.getDefaultPrefs supplies the preferences holding the client's chosen
        // path.
        SharedPreferences prefs = UnsharedCommon.getDefaultPrefs();
        // Check if the directory has been defined in the preferences
        String zipPath = prefs.getString("log_compress_path", "");
        // The empty-string default means an unset preference gives null and falls through to the
        // next candidate.
        return !TextUtils.isEmpty(zipPath) ? new File(zipPath) : null;
    }

    /**
     * Retrieve folder from resources.
     * Use this folder if preferences didn't have a preference, 
     * or we don't have access.
     * @return folder (possibly non-existing parent)
     */
    private File getDefaultResourceDirectory(){
        // An empty resource string gives null, so this candidate is skipped.
        String path = context.getString(R.string.default_external_log_folder);
        return !TextUtils.isEmpty(path) ? new File(path) : null;
    }
    
    /**
     * @return Returns a folder where logs should be saved in external storage, or null if it is not mounted.
     */
    private File getExternalStorageLogDirectory() {
        // Only the MEDIA_MOUNTED state counts; any other state, including read-only mounting,
        // gives null.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? new File(Environment.getExternalStorageDirectory(), "z7logs") : null;
    }

    /**
     * @return Returns a folder where logs should be saved, in internal storage.
     */
    private File getInternalLogDirectory() {
        // Always non-null, which is why chooseLogDirectory can rely on it as the last resort.
        return new File(context.getFilesDir(), DEFAULT_ANDROID_LOG_FOLDER);
    }
}
