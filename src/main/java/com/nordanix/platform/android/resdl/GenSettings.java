/*
 * Holds fixed tables that describe the downloadable resource sets, with one slot for each
 * combination of screen class and texture format. Every array here that holds data has sixteen
 * entries, and the arrays are parallel: slot i of the URL key arrays, of the variant table and of
 * the three per-file tables all describe the same combination. Inside a slot, the file name, size
 * and checksum rows are parallel again, so file j of slot i has its size at
 * SPECIAL_RES_FILESIZE_ARRAY[i][j] and its checksum at SPECIAL_RES_CHECKSUM_ARRAY[i][j]. Nothing
 * is computed at run time; the class only exposes constants.
 */
package com.nordanix.platform.android.resdl;

/**
 * Holds only static constants. Changing the number of slots or files means changing every parallel
 * array together, or lookups across them will mismatch or go out of bounds.
 */
public final class GenSettings {

    /**
     * The keys come in four groups of four: plain, then ATITC, DXTC and PVRTC, and each group
     * lists HVGA, WVGA, DVGA and QXGA in that order. So slot = group * 4 + resolution position;
     * for example, WVGA-DXTC is 2 * 4 + 1 = 9.
     */
    public static final String[] SPECIAL_FILE_URL_KEYS = new String[]{
        "Glu-Special-File-URL-HVGA",
        "Glu-Special-File-URL-WVGA",
        "Glu-Special-File-URL-DVGA",
        "Glu-Special-File-URL-QXGA",
        "Glu-Special-File-URL-HVGA-ATITC",
        "Glu-Special-File-URL-WVGA-ATITC",
        "Glu-Special-File-URL-DVGA-ATITC",
        "Glu-Special-File-URL-QXGA-ATITC",
        "Glu-Special-File-URL-HVGA-DXTC",
        "Glu-Special-File-URL-WVGA-DXTC",
        "Glu-Special-File-URL-DVGA-DXTC",
        "Glu-Special-File-URL-QXGA-DXTC",
        "Glu-Special-File-URL-HVGA-PVRTC",
        "Glu-Special-File-URL-WVGA-PVRTC",
        "Glu-Special-File-URL-DVGA-PVRTC",
        "Glu-Special-File-URL-QXGA-PVRTC"
    };
    /**
     * Uses the same sixteen-slot order as SPECIAL_FILE_URL_KEYS, so slot i in both arrays names
     * the same screen and texture combination.
     */
    public static final String[] SPECIAL_PRIMARY_URL_KEYS = new String[]{
        "Glu-Primary-File-URL-HVGA",
        "Glu-Primary-File-URL-WVGA",
        "Glu-Primary-File-URL-DVGA",
        "Glu-Primary-File-URL-QXGA",
        "Glu-Primary-File-URL-HVGA-ATITC",
        "Glu-Primary-File-URL-WVGA-ATITC",
        "Glu-Primary-File-URL-DVGA-ATITC",
        "Glu-Primary-File-URL-QXGA-ATITC",
        "Glu-Primary-File-URL-HVGA-DXTC",
        "Glu-Primary-File-URL-WVGA-DXTC",
        "Glu-Primary-File-URL-DVGA-DXTC",
        "Glu-Primary-File-URL-QXGA-DXTC",
        "Glu-Primary-File-URL-HVGA-PVRTC",
        "Glu-Primary-File-URL-WVGA-PVRTC",
        "Glu-Primary-File-URL-DVGA-PVRTC",
        "Glu-Primary-File-URL-QXGA-PVRTC"
    };
    /**
     * Holds one value per slot and repeats 0, 1, 2, 0 across each group of four. HVGA and QXGA
     * slots get 0, WVGA gets 1 and DVGA gets 2 whatever the texture format; slot 9 (WVGA-DXTC)
     * yields 1.
     */
    public static final int[] NATIVE_BUILD_VARIANTS = new int[]{
        0, 1, 2, 0, 0, 1, 2, 0, 0, 1, 2, 0, 0, 1, 2, 0
    };

    /**
     * This and the lengths table below are null, not empty arrays, so any code that indexes into
     * them must check for null first.
     */
    public static final long[] SPECIAL_PRIMARY_CHECKSUMS = null;
    public static final long[] SPECIAL_PRIMARY_LENGTHS = null;
    /**
     * Lists the files for each slot. Slots whose variant is 0 list two files, and slots whose
     * variant is 1 or 2 list six, where the first two match the short lists. Slot 5 (WVGA-ATITC,
     * variant 1) therefore has six names.
     */
    public static final String[][] SPECIAL_RES_FILENAME_ARRAY = new String[][] {
        new String[] {
            "zombsniper.big",
            "en.big"
        },
        new String[] {
            "zombsniper.big",
            "en.big",
            "wvga.big",
            "vga.big",
            "CK_Zombie800Android.3gp",
            "CK_Zombie1024Android.3gp"
        },
        new String[] {
            "zombsniper.big",
            "en.big",
            "wvga.big",
            "vga.big",
            "CK_Zombie800Android.3gp",
            "CK_Zombie1024Android.3gp"
        },
        new String[] {
            "zombsniper.big",
            "en.big"
        },
        new String[] {
            "zombsniper.big",
            "en.big"
        },
        new String[] {
            "zombsniper.big",
            "en.big",
            "wvga.big",
            "vga.big",
            "CK_Zombie800Android.3gp",
            "CK_Zombie1024Android.3gp"
        },
        new String[] {
            "zombsniper.big",
            "en.big",
            "wvga.big",
            "vga.big",
            "CK_Zombie800Android.3gp",
            "CK_Zombie1024Android.3gp"
        },
        new String[] {
            "zombsniper.big",
            "en.big"
        },
        new String[] {
            "zombsniper.big",
            "en.big"
        },
        new String[] {
            "zombsniper.big",
            "en.big",
            "wvga.big",
            "vga.big",
            "CK_Zombie800Android.3gp",
            "CK_Zombie1024Android.3gp"
        },
        new String[] {
            "zombsniper.big",
            "en.big",
            "wvga.big",
            "vga.big",
            "CK_Zombie800Android.3gp",
            "CK_Zombie1024Android.3gp"
        },
        new String[] {
            "zombsniper.big",
            "en.big"
        },
        new String[] {
            "zombsniper.big",
            "en.big"
        },
        new String[] {
            "zombsniper.big",
            "en.big",
            "wvga.big",
            "vga.big",
            "CK_Zombie800Android.3gp",
            "CK_Zombie1024Android.3gp"
        },
        new String[] {
            "zombsniper.big",
            "en.big",
            "wvga.big",
            "vga.big",
            "CK_Zombie800Android.3gp",
            "CK_Zombie1024Android.3gp"
        },
        new String[] {
            "zombsniper.big",
            "en.big"
        }
    };
    /**
     * Sizes line up with SPECIAL_RES_FILENAME_ARRAY row by row and column by column. They are
     * stored as int, so a single size or any running total must stay below 2147483647; the six
     * sizes in a long row add up to 460914023, which fits.
     */
    public static final int[][] SPECIAL_RES_FILESIZE_ARRAY = new int[][] {
        new int[] {
            405981562,
            202396
        },
        new int[] {
            405981562,
            202396,
            16765283,
            23745846,
            7110792,
            7108144
        },
        new int[] {
            405981562,
            202396,
            16765283,
            23745846,
            7110792,
            7108144
        },
        new int[] {
            405981562,
            202396
        },
        new int[] {
            405981562,
            202396
        },
        new int[] {
            405981562,
            202396,
            16765283,
            23745846,
            7110792,
            7108144
        },
        new int[] {
            405981562,
            202396,
            16765283,
            23745846,
            7110792,
            7108144
        },
        new int[] {
            405981562,
            202396
        },
        new int[] {
            405981562,
            202396
        },
        new int[] {
            405981562,
            202396,
            16765283,
            23745846,
            7110792,
            7108144
        },
        new int[] {
            405981562,
            202396,
            16765283,
            23745846,
            7110792,
            7108144
        },
        new int[] {
            405981562,
            202396
        },
        new int[] {
            405981562,
            202396
        },
        new int[] {
            405981562,
            202396,
            16765283,
            23745846,
            7110792,
            7108144
        },
        new int[] {
            405981562,
            202396,
            16765283,
            23745846,
            7110792,
            7108144
        },
        new int[] {
            405981562,
            202396
        }
    };
    /**
     * Checksums line up with the file name rows in the same way. Values above the int range carry
     * the L suffix, while the smaller second entry is a plain int literal that is widened to long.
     */
    public static final long[][] SPECIAL_RES_CHECKSUM_ARRAY = new long[][] {
        new long[] {
            1690275191741L,
            811811701
        },
        new long[] {
            1690275191741L,
            811811701,
            68730401270L,
            97417226500L,
            32517077968L,
            32214179142L
        },
        new long[] {
            1690275191741L,
            811811701,
            68730401270L,
            97417226500L,
            32517077968L,
            32214179142L
        },
        new long[] {
            1690275191741L,
            811811701
        },
        new long[] {
            1690275191741L,
            811811701
        },
        new long[] {
            1690275191741L,
            811811701,
            68730401270L,
            97417226500L,
            32517077968L,
            32214179142L
        },
        new long[] {
            1690275191741L,
            811811701,
            68730401270L,
            97417226500L,
            32517077968L,
            32214179142L
        },
        new long[] {
            1690275191741L,
            811811701
        },
        new long[] {
            1690275191741L,
            811811701
        },
        new long[] {
            1690275191741L,
            811811701,
            68730401270L,
            97417226500L,
            32517077968L,
            32214179142L
        },
        new long[] {
            1690275191741L,
            811811701,
            68730401270L,
            97417226500L,
            32517077968L,
            32214179142L
        },
        new long[] {
            1690275191741L,
            811811701
        },
        new long[] {
            1690275191741L,
            811811701
        },
        new long[] {
            1690275191741L,
            811811701,
            68730401270L,
            97417226500L,
            32517077968L,
            32214179142L
        },
        new long[] {
            1690275191741L,
            811811701,
            68730401270L,
            97417226500L,
            32517077968L,
            32214179142L
        },
        new long[] {
            1690275191741L,
            811811701
        }
    };
}
