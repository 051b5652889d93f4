/*
 * Serves the app's log files through the ChunkReader interface: readInfo answers metadata queries
 * and readChunk returns byte ranges. Each request is an IntArrayMap whose key 0 selects the query
 * or object type and whose key 1 carries a file name. Both paths refuse while the device is
 * roaming and consult the shared preference checkbox_allow_log_download. File names resolve in the
 * app's private files directory. Only files reported by LogFileHelper can be read as data, so a
 * requester normally lists logs (query 1), asks for a file's info (query 2), then reads chunks.
 */
package com.pelvitec.provisioning;

import android.content.Context;

import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.LogFileHelper;
import com.pelvitec.collection.IntArrayMap;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.transfer.ChunkReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

/** Implements an object provider for exposing logs and diagnostic data. */

public class DiagnosticDataProvider implements ChunkReader {
        /**
         * Used to resolve file names in the app's private files directory and to build
         * LogFileHelper instances.
         */
        private Context context;
        private final ClientCore config;

        public DiagnosticDataProvider(ClientCore config, Context context) {
                this.config = config;
                this.context = context;
        }

        /** Invoked to query additional information about a specific object.
         *
         * @param id The request; its first entry selects the query, the second
         *           names the file where one is needed.
         * @param dimensions An array for placing the dimensions associated
         *                   with the object. We only use one dimension.
         * @param output An array of information structures corresponding to
         *               the object's dimensions.
         */
        @Override
        public ResultCode readInfo(final Object id, final int[] dimensions, final Object[] output) {

                ResultCode result = ResultCode.SUCCESS;

                // Roaming is checked first; in that case output is left untouched and
                // ACCESS_DENIED is returned.
                if (UnsharedCommon.isRoaming()) {
                        if (Z7Logger.isLoggable(Level.INFO)) {
                                Z7Logger.log(Level.INFO, "Z7ClientDiagnosticDataProvider", "Log downloading is not allowed from this device because the device is roaming.");
                        }
                        result = ResultCode.ACCESS_DENIED;
                } else {
                        // The query code is read from key 0 of the request map; only query 2 also
                        // reads key 1.
                        int index = 0;
                        final IntArrayMap command = (IntArrayMap) id;

                        final IntArrayMap info = new IntArrayMap();

                        result = ResultCode.SUCCESS;
                        // With downloads disabled the reply is still SUCCESS, but key 0 holds an
                        // empty list, so a caller sees no types or logs rather than an error.
                        // readChunk, by contrast, returns ACCESS_DENIED for the same setting.
                        if (!UnsharedCommon.getDefaultPrefs().getBoolean("checkbox_allow_log_download", false)) {
                                info.put(index, new ArrayList());
                                if (Z7Logger.isLoggable(Level.INFO)) {
                                        Z7Logger.log(Level.INFO,
                                            "Z7ClientDiagnosticDataProvider", "Log downloading is disabled");
                                }
                        } else {
                                // A missing key 0 yields -1 and so lands on the default branch.
                                switch (command.getInt(index, -1)) {
                                case 0: {
                                        // Returns the list of available object types.
                                        final List<Integer> dims = new ArrayList<Integer>();
                                        // The single advertised type is 1, and the dimension count
                                        // is reported as 0.
                                        dims.add(Integer.valueOf(1));
                                        info.put(0, dims);
                                        if (dimensions != null) {
                                                dimensions[0] = 0;
                                        }
                                        break;
                                }
                                case 1: {
                                        // List logs.
                                        if (Z7Logger.isLoggable(Level.INFO)) {
                                                Z7Logger.log(Level.INFO, "Z7ClientDiagnosticDataProvider", "Get log list");
                                        }
                                        final List<IntArrayMap> list = new ArrayList<IntArrayMap>();
                                        // On failure key 0 is left unset, but the map is still
                                        // placed in output[0] below along with the failing code.
                                        result = listLogFiles(list);
                                        if (result == ResultCode.SUCCESS) {
                                                info.put(0, list);
                                        } else if (Z7Logger.isLoggable(Level.WARNING)) {
                                                Z7Logger.log(Level.WARNING,
                                                    "Z7ClientDiagnosticDataProvider", "Failed to get the list of log files with error:" + result);
                                        }
                                        if (dimensions != null) {
                                                dimensions[0] = 0;
                                        }
                                        break;
                                }
                                case 2: {
                                        // Get log's info.
					final String logName = (String) command.get(index + 1);
                                        // getFileInfo writes the name at key 0, the length at key
                                        // 1 and the modification date at key 2 into the same map
                                        // that becomes the reply.
                                        result = getFileInfo(logName, info);
                                        if (result == ResultCode.SUCCESS) {
                                                // Key 1 holds a Long from getFileInfo, so it is read
                                                // through Number and narrowed to int for the
                                                // dimension.
                                                dimensions[0] = ((Number)info.get(1)).intValue();
                                                if (Z7Logger.isLoggable(Level.INFO)) {
                                                        Z7Logger.log(Level.INFO,
                                                            "Z7ClientDiagnosticDataProvider", "Relay requested object info for object "
                                                            + info.get(0));
                                                }
                                        } else if (Z7Logger.isLoggable(Level.WARNING)) {
                                                Z7Logger.log(Level.WARNING,
                                                    "Z7ClientDiagnosticDataProvider", "Failed to get the file info with error:" + result);
                                        }
                                        break;
                                }
                                default: {
                                        // Returns before output[0] is assigned, so the caller's
                                        // array keeps whatever it held.
                                        return ResultCode.UNSUPPORTED_REQUEST;
                                }
                                }
                        }
                        // Reached for every handled query, including failed lookups, so callers
                        // must check the returned code before trusting the map.
                        output[0] = info;
                }

                return result;
        }

        /** Reads a chunk of data from the object named by the request.
         *
         * @param id The request; its first entry selects the object type, the second names the file.
         * @param offset The starting offset of the data chunk within the object.
         * @param dimensions The number of bytes to read.
         * @param output An array to receive an array of byte arrays.
         * @param lengths An array to receive the count of the number of bytes placed in each output array.
         * @param are_more An array to receive an indication of whether the end of the object was reached.
         */
        @Override
        public ResultCode readChunk(final Object id, final int offset, final int dimensions,
                final byte[][] output, final int[] lengths, final boolean[] are_more) {

                // Unlike readInfo, both the disabled preference and roaming refuse here, and
                // nothing is written to the output arrays.
                if (!UnsharedCommon.getDefaultPrefs().getBoolean("checkbox_allow_log_download", false)
                                || UnsharedCommon.isRoaming()) {
                        if (Z7Logger.isLoggable(Level.INFO)) {
                                Z7Logger.log(Level.INFO, "Z7ClientDiagnosticDataProvider", "Log downloading is not allowed because the device is roaming or log downloading is disabled");
                        }
                        return ResultCode.ACCESS_DENIED;
                }
                ResultCode result = ResultCode.SUCCESS;

                final IntArrayMap info = (IntArrayMap) id;
                // Key 0 is the object type: 0 and 1 are rejected, while 2 through 6 all read the
                // file named at key 1 in the same way.
                switch (info.getInt(0, -1)) {
                        case 0:
                        case 1:
                                result = ResultCode.UNSUPPORTED_REQUEST;
                                break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                                result = readLogFile(info.getString(1), offset, dimensions, output, lengths, are_more);
                                break;
                        default:
                                // Any other type, including a missing key 0 (-1), returns SUCCESS
                                // without touching the output arrays.
                                break;
                }

                return result;
        }

        @Override
        public ResultCode cancel(Object id)
        {
            // Always reports success; each read opens its own stream, and no per-request state is
            // kept between calls.
            return ResultCode.SUCCESS;
        }

        /** Get the information about the list of the log files.
         * 
         * @param flist A structure to receive the list of the log files.
         * @return A result code indicating the success or cause of failure of the operation.
         */
        public ResultCode listLogFiles(final List<IntArrayMap> flist) {
            // A new helper is built per call, so the list reflects the files present at that
            // moment.
            LogFileHelper fileHelper = new LogFileHelper(context);
                for (File file : fileHelper.listLogFiles()) {
                         // Each entry maps 0 to the name, 1 to the length as an int, 2 to the
                         // modification time as a Date and 3 to a fixed MIME type.
                         final IntArrayMap fileInfo = new IntArrayMap();
                         fileInfo.put(0, file.getName());
                         fileInfo.put(1, (int) file.length());
                         fileInfo.put(2, new Date(file.lastModified()));
                         fileInfo.put(3, "text/plain");
                         flist.add(fileInfo);
                }
                // Always returns SUCCESS; an empty helper list gives an empty flist.
                return ResultCode.SUCCESS;
        }

        /** Get a diagnostic file information.
         * 
         * @param fname A name of the file.
         * @param finfo A structure to receive file info.
         * @return A result code indicating the success or cause of failure of the file info operation.
         */
        public ResultCode getFileInfo(final String fname, final IntArrayMap finfo) {
           // getFileStreamPath resolves the name inside the app's private files directory and
           // throws IllegalArgumentException if the name contains a path separator.
           final File fObj = context.getFileStreamPath(fname);
                if (!fObj.exists()) {
                        return ResultCode.FILE_NOT_FOUND;
                }
                finfo.put(0, fObj.getName());
          // Stored as a long here, whereas listLogFiles stores an int at the same key.
          finfo.put(1, fObj.length());
          finfo.put(2, new Date(fObj.lastModified()));

                return ResultCode.SUCCESS;
        }

        /** Checks whether the name belongs to one of the listed log files. */
        private boolean isListedLogFile(final String fName) {
                // Uses an exact, case-sensitive name match against a freshly built list, scanned
                // linearly on every call.
                for (File logFile : new LogFileHelper(context).listLogFiles()) {
                        if (logFile.getName().equals(fName)) {
                                return true;
                        }
                }
                return false;
        }

        /** Read a diagnostic file.
         * 
         * @param fName The name of the diagnostic file being read.
         * @param offset The starting offset within the file for the data being read.
         * @param count The number of bytes to read.
         * @param output Receives the data read from the file.
         * @param lengths Receives the amount of data read from the file.
         * @param are_more Receives an indication of whether the end of the file was reached.
         * @return A result code indicating the success or cause of failure of the read file operation.
         */
        public ResultCode readLogFile(final String fName, final int offset, final int count,
                    final byte[][]output, final int[] lengths, final boolean[] are_more) {

            File file = context.getFileStreamPath(fName);

            // Reading requires both that the file exists and that its name is one the helper
            // currently lists, so names that resolve to other files in the directory are refused.
            if (!file.exists() || !isListedLogFile(fName)) {
                if (Z7Logger.isLoggable(Level.WARNING)) {
                    Z7Logger.log(Level.WARNING, "Z7ClientDiagnosticDataProvider", "Failed to open the diagnostic file");
                }
                return ResultCode.FILE_ACCESS_ERROR;
            }

            final long totalLen = file.length();
            // Clamps the request to what lies past offset. A 1000-byte file with offset 800 and
            // count 512 gives dataLen 200, while an offset at or past the end, or a count of 0,
            // gives dataLen 0 or less.
            final int dataLen = Math.min(count, (int) totalLen - offset);
            if( dataLen > 0 )
             {
              int bytesToRead = dataLen;
              try
              {
                byte[] buf;
                final FileInputStream fStream = new FileInputStream(file);
                fStream.skip(offset);
                int bytesRead = 0;
                // A fresh buffer of exactly dataLen bytes is handed to the caller through
                // output[0].
                output[0] = new byte[dataLen];
                buf = output[0];

                // Loops because read may return fewer bytes than asked. It stops when the buffer
                // is full or read reports end of stream, leaving bytesToRead above zero in the
                // latter case.
                while (bytesToRead > 0 && (bytesRead = fStream.read(buf, (dataLen - bytesToRead), bytesToRead)) > 0)
                        bytesToRead -= bytesRead;
                fStream.close();
              }
              catch (IOException e)
              {
                if (Z7Logger.isLoggable(Level.INFO)) {
                    Z7Logger.log(Level.INFO, "Z7ClientDiagnosticDataProvider", "Failed to read the data from the diagnostic file");
                }
                return ResultCode.FILE_ACCESS_ERROR;
              }
              // Reports the bytes actually read, which can be below dataLen if the file shrank
              // after its length was taken.
              if( lengths.length > 0 )
                lengths[0] = dataLen - bytesToRead;
              // True when the read reached the end of the file, as the javadoc says. Continuing
              // the example, 200 + 800 >= 1000 gives true, while offset 0 with count 512 gives 512
              // < 1000, so false.
              if( are_more.length > 0 )
                are_more[0] = (dataLen - bytesToRead) + offset >= totalLen;
              return ResultCode.SUCCESS;
            }
            // Reached when dataLen is not positive, so asking at exactly the file's length returns
            // an error rather than an empty final chunk.
            if (Z7Logger.isLoggable(Level.WARNING)) {
                Z7Logger.log(Level.WARNING, "Z7ClientDiagnosticDataProvider", "Diagnostic file is shorter than starting offset");
            }
            return ResultCode.FILE_ACCESS_ERROR;
        }
}
