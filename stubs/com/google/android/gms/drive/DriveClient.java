// Stand-in for the Google Drive client: the local store has nothing to sync and no file picker
package com.google.android.gms.drive;

import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DriveClient {
    DriveClient() {}

    /** Local files are always in step, so this completes at once. */
    public Task<Void> requestSync() {
        return Tasks.forResult(null);
    }

    /**
     * Always fails here; Drive returns a picker intent sender.
     */
    public Task<IntentSender> newOpenFileActivityIntentSender(OpenFileActivityOptions options) {
        return Tasks.forException(new UnsupportedOperationException("The local Drive store has no file picker"));
    }
}
