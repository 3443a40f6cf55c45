/*
 * Static entry points for native code. resdlEvent answers integer queries and resdlStringEvent
 * answers string queries, each chosen by an event code; they return 0 or null for codes they do
 * not handle. Integer queries cover resource-file checks and sums or sizes from GameLet's
 * special-resource tables. String queries return the resource path, the packed file name, and the
 * pending analytics event and payload from ResDL.
 */
package com.nordanix.platform.android.resdl;

import android.app.Activity;

public class ResDLNativeCallback extends Activity {

    public static int resdlEvent(int event, int a, byte[] filenameBytes) {
        
        int result = 0;
        
        if (event == 2) {

            // Unlike the 100–103 branch, filenameBytes is not null-checked here.
            String filename = new String(filenameBytes);
            
            // Is this a filename that should have a full download?
            if (GluUtil.isResourceFile(filename)) {
                result = 1;
            }
        }
        
        else if (event == 99) {
            if (GameLet.DO_NOT_UNPACK_GPK) {
                result = 1;
            }
        }
        
        else if (event >= 100 && event <= 103) {
            if (filenameBytes == null) {
                throw new RuntimeException("Bad filename.");
            }

            // The bytes are decoded with the platform default charset, and only the last path
            // segment is kept for matching.
            String filename = new String(filenameBytes);
            
            int lastSlash = filename.lastIndexOf('/');
            if (lastSlash != -1) {
                filename = filename.substring(lastSlash + 1);
            }
            Debug.log(event + "... " + filename);
            
            // Falls back to the last entry when no name matches.
            int index = GameLet.SPECIAL_RES_FILENAME_ARRAY.length - 1;
            // The last entry is never compared, since it is already the fallback.
            for (int i = 0; i < index; ++i) {
                if (filename.equals(GameLet.SPECIAL_RES_FILENAME_ARRAY[i])) {
                    index = i;
                    break;
                }
            }
            
            // Event 100 gives the sum of the sizes before the matched entry, 101 the sum up to and
            // including it, and 102 its own size. With sizes 10, 20, 30 and index 1 they return
            // 10, 30 and 20; event 103 returns 0.
            if (event == 100) {
                for (int i = 0; i < index; ++i) {
                    result += GameLet.SPECIAL_RES_FILESIZE_ARRAY[i];
                }
            }
            else if (event == 101) {
                for (int i = 0; i <= index; ++i) {
                    result += GameLet.SPECIAL_RES_FILESIZE_ARRAY[i];
                }
            }
            else if (event == 102) {
                result = GameLet.SPECIAL_RES_FILESIZE_ARRAY[index];
            }
            
            else if (event == 103) {
                Debug.log("TODO media file: ");
            }
        }
        
        return result;
    }

    /**
     * Events 104 and 105 clear the pending value after reading it, so a second call returns null
     * until ResDL queues a new one. Event 1 throws unless ResDL is done.
     */
    public static byte[] resdlStringEvent(int event, int a, byte[] b) {

        String result = null;

        if (event == 1) {
            result = ResDL.getResourceFilePath();
        }

        else if (event == 30) {
            Debug.log(GluDownloadResMgr.GPK_FILENAME == null ?
                      "Not packed GPK." : "Is packed GPK.");
            
            result = GluDownloadResMgr.GPK_FILENAME;
        }

        else if (event == 104) {
            result = ResDL.PENDING_FLURRY_EVENT;
            Debug.log("Getting flurry event: " + result);
            ResDL.PENDING_FLURRY_EVENT = null;
        }

        else if (event == 105) {
            result = ResDL.PENDING_FLURRY_PAYLOAD;
            Debug.log("Getting flurry payload: " + result);
            ResDL.PENDING_FLURRY_PAYLOAD = null;
        }       
        
        return result == null ? null : GluUtil.stringToNativeByteArray(result);
    }
}
