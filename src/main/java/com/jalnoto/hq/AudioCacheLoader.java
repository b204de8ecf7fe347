/*
 * Loads an audio cache map from a named file on the IntentService worker thread and hands it to
 * AudioCacheService, reporting the outcome as a local broadcast that echoes the request's extras.
 * Each request gets a fresh cancel token in a field, which a CANCEL in onStartCommand or the
 * service's destruction cancels while load runs.
 */
package com.jalnoto.hq;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

    /**
     * Replaced for each request; the field lets the main thread reach the token of the load now
     * running.
     */
    private CancelToken cancelToken;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancelToken != null) { cancelToken.cancel(); }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents still reach this queue through onStartCommand's call to the base class;
        // their work was already done there.
        if ("com.jalnoto.hq.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) return;
        Intent broadcast;
        String filename = intent.getStringExtra("com.jalnoto.hq.extra.FILENAME");
        if ((filename != null) && (filename.length() > 0)) {
            try {
                cancelToken = new CancelTokenImpl();
                AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                cacheMap.load(this, filename, cancelToken);
                // Cancellation is read from the token after load returns, and a cancelled map is
                // never registered.
                if (cancelToken.isCancelled()) {
                    broadcast = new Intent();
                    broadcast.setAction("com.jalnoto.hq.AudioCacheLoader.broadcast.CANCELLED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtras(intent.getExtras());
                    broadcast.putExtra("com.jalnoto.hq.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    // Registered before LOADED is sent, so the map is already in place when
                    // receivers get the broadcast.
                    AudioCacheService.registerCacheMap(filename, cacheMap);

                    broadcast = new Intent();
                    broadcast.setAction("com.jalnoto.hq.AudioCacheLoader.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtras(intent.getExtras());
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            } catch (FileNotFoundException e) {
                broadcast = new Intent();
                broadcast.setAction("com.jalnoto.hq.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtras(intent.getExtras());
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a missing or empty filename and for an IOException other than
        // FileNotFoundException.
        broadcast = new Intent();
        broadcast.setAction("com.jalnoto.hq.AudioCacheLoader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // An intent without a filename may carry no extras at all, hence a null check the other
        // branches skip.
        if (intent.getExtras() != null)
            broadcast.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.jalnoto.hq.AudioCacheLoader.action.CANCEL")) {
                    if (cancelToken != null) {
                        cancelToken.cancel();
                    }
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
