// Stand-in for the radar detector's library: switches its logging.
package com.brarolia.V1Driver.ESPLibrary.constants;

public final class ESPLibraryLogController {
    /** When set, a command or request that cannot be written to the detector is logged. */
    public static boolean LOG_WRITE_ERROR = false;

    private ESPLibraryLogController() {
    }
}
