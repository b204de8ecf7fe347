package com.jalnoto.hq;

import android.widget.Toast;

/**
 * A Runnable that shows an error message indicating that we were unable to 
 * get the track information.
 */
final class UnableToGetInfoRunnable implements Runnable {

    /** The owner. */
    final Audio142003 owner;
    
    /**
     * Constructs the object.
     * 
     * @param owner the Audio142003 that owns this object
     */
    UnableToGetInfoRunnable(Audio142003 owner) {
        super();
        this.owner = owner;
    }

    /** @see java.lang.Runnable#run() */
    @Override
    public final void run() {
        // Dialog 3 is removed first, then the owner is used as the Context for the toast.
        owner.removeDialog(3);     
        // Show a toast indicating that the track info could not be got.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
