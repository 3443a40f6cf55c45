package com.nordanix.platform.android.resdl;

import android.app.Activity;

public class ResDLNativeCallback extends Activity {

    /**
     * Event codes: 2 asks whether a name needs a full download; 99 reports DO_NOT_UNPACK_GPK; 100
     * gives a file's start offset, 101 its end offset, and 102 its size. Result 0 means no or
     * none.
     */
    public static int resdlEvent(int e, int a, byte[] b) {
        
        int p = 0;
        
        if (e == 2) {

            // Unlike the 100–103 branch, b is not null-checked here.
            String filename = new String(b);
            
            // Is this a filename that should have a full download?
            if (GluUtil.isResourceFile(filename)) {
                p = 1;
            }
        }
        
        else if (e == 99) {
            if (GameLet.DO_NOT_UNPACK_GPK) {
                p = 1;
            }
        }
        
        else if (e >= 100 && e <= 103) {
            if (b == null) {
                throw new RuntimeException("Bad filename.");
            }

            String filename = new String(b);
            
            // Only the base name is matched, so "dir/en.big" is looked up as "en.big".
            int last = filename.lastIndexOf('/');
            if (last != -1) {
                filename = filename.substring(last + 1);
            }
            Debug.log(e + "... " + filename);
            
            // Falls back to the last entry when no name matches.
            int index = GameLet.SPECIAL_RES_FILENAME_ARRAY.length - 1;
            for (int i = 0; i < index; ++i) {
                if (filename.equals(GameLet.SPECIAL_RES_FILENAME_ARRAY[i])) {
                    index = i;
                    break;
                }
            }
            
            if (e == 100) {
                // The start offset is the sum of the sizes before the index. With sizes 10, 20, 30
                // and index 2, the result is 30. Event 101 adds the entry itself, giving 60.
                for (int i = 0; i < index; ++i) {
                    p += GameLet.SPECIAL_RES_FILESIZE_ARRAY[i];
                }
            }
            else if (e == 101) {
                for (int i = 0; i <= index; ++i) {
                    p += GameLet.SPECIAL_RES_FILESIZE_ARRAY[i];
                }
            }
            else if (e == 102) {
                p = GameLet.SPECIAL_RES_FILESIZE_ARRAY[index];
            }
            
            else if (e == 103) {
                Debug.log("TODO media file: ");
            }
        }
        
        return p;
    }

    /**
     * Returns null when there is nothing to send, including for unknown codes.
     */
    public static byte[] resdlStringEvent(int e, int a, byte[] b) {

        String str = null;

        if (e == 1) {
            str = ResDL.getResourceFilePath();
        }

        else if (e == 30) {
            Debug.log(GluDownloadResMgr.GPK_FILENAME == null ?
                      "Not packed GPK." : "Is packed GPK.");
            
            str = GluDownloadResMgr.GPK_FILENAME;
        }

        else if (e == 104) {
            // The event is read once. It is cleared so the native side does not report it twice.
            str = ResDL.PENDING_FLURRY_EVENT;
            Debug.log("Getting flurry event: " + str);
            ResDL.PENDING_FLURRY_EVENT = null;
        }

        else if (e == 105) {
            // The payload is also read once. Fetch it together with the event.
            str = ResDL.PENDING_FLURRY_PAYLOAD;
            Debug.log("Getting flurry payload: " + str);
            ResDL.PENDING_FLURRY_PAYLOAD = null;
        }       
        
        return str == null ? null : GluUtil.stringToNativeByteArray(str);
    }
}
