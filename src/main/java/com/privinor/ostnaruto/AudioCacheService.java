/*
 * Runs an Android service that keeps a per-URI store of downloaded audio files, starts downloads
 * through FileDownloader, and loads or saves the whole store through the AudioCacheLoader and
 * AudioCacheSaver services. Each of those services reports back by broadcast to one of three inner
 * receivers registered in onCreate, and the receivers update the shared fields: the current store,
 * its file name, the names of the load and save in flight, and a file waiting to be loaded.
 * Switching store files is a two-step chain, saving the current store and then loading the pending
 * one once the saver reports back. The AudioCacheStore methods forward to whichever store is
 * current, and every outcome is rebroadcast under AudioCache.broadcast.* actions for other
 * components.
 */
package com.privinor.ostnaruto;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.privinor.ostnaruto.CacheItem.CacheState;
import com.privinor.ostnaruto.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and nulled in
     * onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Single in-process listener that is told of status changes in addition to the STATUS_CHANGE
     * broadcast.
     */
    private StatusListener listener;

    /**
     * Current store; the loader receiver replaces it with the loaded store, and onDestroy sets it
     * to null, which is why every method below checks it first.
     */
    private AudioCacheStore cache = new AudioCacheMap();

    private final Handler handler = new Handler();
    /**
     * Name of the file the current store came from; "" means no file has been loaded yet, which
     * switchCache treats as "load directly, nothing to save first".
     */
    private String cacheFileName = "";
    private boolean loading;
    /**
     * Name of the load in flight, or "" when idle; loadCache skips a request for this same name,
     * and the loader receiver ignores results for any other name.
     */
    private String loadingFile;
    private boolean saving;
    /**
     * Name of the save in flight, or "" when idle; it plays the same duplicate and stale-result
     * role for saves as loadingFile does for loads.
     */
    private String savingFile;
    /**
     * File to load once the current save finishes, set by switchCache; "" means nothing is
     * waiting.
     */
    private String pendingFile = "";

    /**
     * Handles results from AudioCacheSaver; only results for the name in savingFile count, so a
     * late reply for an earlier save is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if("com.privinor.ostnaruto.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                //handle a saved file
                final String fileName = intent.getStringExtra("com.privinor.ostnaruto.extra.FILENAME");
                // All three outcomes (saved, cancelled, error) clear the saving state and then
                // load any pending file, so a switch still goes ahead when the save of the old
                // store does not succeed.
                if(fileName != null && fileName.equals(savingFile)) {
                    broadcastSaved(fileName);
                    saving = false;
                    savingFile = "";
                    //load the pending file
                    if(!((pendingFile == null) || (pendingFile.length() == 0))) {
                        // loadCache already clears pendingFile when the names match, so the reset
                        // that follows only matters when loadCache returned without starting a
                        // load, for example because that name was already loading.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.privinor.ostnaruto.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                //handle a canceled save
                final String fileName = intent.getStringExtra("com.privinor.ostnaruto.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFile = "";
                    //load the pending file
                    if(!((pendingFile == null) || (pendingFile.length() == 0))) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("com.privinor.ostnaruto.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                //handle an error while saving
                final String fileName = intent.getStringExtra("com.privinor.ostnaruto.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFile)) {
                    // This error broadcast carries an empty FILE extra, so receivers cannot tell
                    // which save failed.
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    //load the pending file
                    if(!((pendingFile == null) || (pendingFile.length() == 0))) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }

    }

    /**
     * Handles results from AudioCacheLoader; a LOADED result for the name in loadingFile swaps in
     * the store carried by the intent.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if("com.privinor.ostnaruto.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                //handle a loaded file
                final String fileName = intent.getStringExtra("com.privinor.ostnaruto.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFile)) {
                    // cacheFileName is set before broadcastLoaded, so anyone reacting to LOADED
                    // and calling back into the service sees the new name.
                    cacheFileName = fileName;
                    // The extra must hold an AudioCacheMap, since the cast fails for any other
                    // Parcelable type.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.privinor.ostnaruto.extra.AUDIO_CACHE");
                    //the pending file is now loaded
                    if(fileName.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    //reset listener
                    cache.setListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(final String fromUri, final CacheState status) {
                            broadcastStatus(fromUri, status);
                            if(listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });

                    broadcastLoaded(fileName);

                    loading = false;
                    loadingFile = "";
                }
            } else if("com.privinor.ostnaruto.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                //handle a canceled load
                final String fileName = intent.getStringExtra("com.privinor.ostnaruto.extra.FILENAME");
                // A cancelled or failed load keeps the previous store and cacheFileName, and only
                // clears the loading state.
                if(fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);

                    loading = false;
                    loadingFile = "";
                }
            } else if("com.privinor.ostnaruto.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                //handle an error while loading
                final String fileName = intent.getStringExtra("com.privinor.ostnaruto.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();

                    loading = false;
                    loadingFile = "";
                }
            }
        }

    }

    /**
     * Relays FileDownloader progress into the store; events for URIs the current store does not
     * contain are dropped, for example a download that started before a switchCache replaced the
     * store.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if("com.privinor.ostnaruto.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.privinor.ostnaruto.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.privinor.ostnaruto.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheState.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if("com.privinor.ostnaruto.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.privinor.ostnaruto.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.privinor.ostnaruto.extra.TO_PATH");
                    // The downloaded flag is set before the status, so code reacting to the
                    // DOWNLOADED status already sees the entry as downloaded.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheState.DOWNLOADED);
                    // AUTOPLAY is read from the downloader's broadcast, which gets it from the
                    // DOWNLOAD request built in download(); it defaults to false when absent.
                    boolean autoplay = intent.getBooleanExtra("com.privinor.ostnaruto.extra.AUTOPLAY", false);
                    broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else if("com.privinor.ostnaruto.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.privinor.ostnaruto.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri)) {
                    // A cancelled download only changes the entry's status; no AudioCache
                    // broadcast is sent for it here.
                    cache.setStatus(fromUri, CacheState.CANCELLED);
                }
            } else if("com.privinor.ostnaruto.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.privinor.ostnaruto.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0) && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheState.ERROR);
                    final String errorMessage = intent.getStringExtra("com.privinor.ostnaruto.extra.ERROR_MESSAGE");
                    if((errorMessage != null) && (errorMessage.length() > 0)) {
                        // The message goes in ERROR_MESSAGE, with the URI in FILE.
                        broadcastError(fromUri, errorMessage);
                    } else {
                        // Without a message, the error goes out with an empty FILE extra, so the
                        // failing URI is not named.
                        broadcastError();
                    }
                }
            }
        }

    }

    @Override
    public final void setListener(final StatusListener listener) {
        this.listener = listener;
    }

    /**
     * This and the following store methods forward to the current store; once onDestroy has set it
     * to null, getters return "", false, CacheState.NONE or CacheItem.empty() and setters do
     * nothing.
     */
    @Override
    public final String getCachePath() {
        return (cache != null) ? cache.getCachePath() : "";
    }

    @Override
    public final String generatePath(final String fromUri) {
        return (cache != null) ? cache.generatePath(fromUri) : "";
    }

    @Override
    public final String getFileName(final String fromUri) {
        return (cache != null) ? cache.getFileName(fromUri) : "";
    }

    @Override
    public final String getPath(final String fromUri) {
        return (cache != null) ? cache.getPath(fromUri) : "";
    }

    @Override
    public final boolean contains(final String fromUri) {
        return (cache != null) ? cache.contains(fromUri) : false;
    }

    @Override
    public final boolean isCached(final String fromUri) {
        return (cache != null) ? cache.isCached(fromUri) : false;
    }

    @Override
    public final CacheState getStatus(final String fromUri) {
        return (cache != null) ? cache.getStatus(fromUri) : CacheState.NONE;
    }

    @Override
    public final void setStatus(final String fromUri, final CacheState status) {
        if(cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setPath(final String fromUri, final String path) {
        if(cache != null) {
            cache.setPath(fromUri, path);
        }
    }

    @Override
    public final void setDownloaded(final String fromUri, final boolean downloaded) {
        if(cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    @Override
    public final void setProgress(final String fromUri, final int progress) {
        if(cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final CacheItem getItem(final String fromUri) {
        return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final void updateItem(final String fromUri, final int progress, final CacheState status) {
        if(cache != null) {
            cache.updateItem(fromUri, progress, status);
        }
    }

    /**
     * Each broadcast helper builds an implicit intent with an AudioCache.broadcast.* action and
     * the default category, so any receiver filtering on that action and category gets it.
     */
    final void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.privinor.ostnaruto.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", fromUri);
        intent.putExtra("com.privinor.ostnaruto.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay) {
        final Intent intent = new Intent();
        intent.setAction("com.privinor.ostnaruto.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", fromUri);
        intent.putExtra("com.privinor.ostnaruto.extra.TO_PATH", toPath);
        intent.putExtra("com.privinor.ostnaruto.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancellations.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.privinor.ostnaruto.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostnaruto.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Used when no URI or message is at hand; FILE is sent as "" so receivers reading that extra
     * still get a non-null string.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.privinor.ostnaruto.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostnaruto.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatus(final String fromUri, final CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("com.privinor.ostnaruto.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum constant name, so a receiver can turn it back with
        // CacheState.valueOf.
        intent.putExtra("com.privinor.ostnaruto.extra.STATUS", status.name());
        intent.putExtra("com.privinor.ostnaruto.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    final void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.privinor.ostnaruto.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostnaruto.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.privinor.ostnaruto.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostnaruto.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * Start download.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {
        // Returns true when the file is already on disk or a download was requested, and false
        // when the input is empty, the store is null, or caching is disabled.
        boolean status = false;
        if((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // A cached entry whose file still exists is answered at once with ALREADY_IN_CACHE and
            // READY; if the file is gone, or overwrite is true, the code falls through and
            // downloads again.
            if(!overwrite && cache.isCached(fromUri)) {
                final String toPath = cache.getPath(fromUri);
                if(new File(toPath).exists()) {
                    cache.setStatus(fromUri, CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.privinor.ostnaruto.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", fromUri);
                    intent.putExtra("com.privinor.ostnaruto.extra.TO_PATH", toPath);
                    intent.putExtra("com.privinor.ostnaruto.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // The ALREADY_IN_CACHE case above returns true even when caching is disabled; only new
            // downloads depend on this preference.
            status = CachePreferences.isCacheEnabled();
            if(status) {
                //set status as queued - will change once actually started
                cache.setStatus(fromUri, CacheState.QUEUED);
                //make sure dir exists
                final File cacheDir = new File(cache.getCachePath());
                // mkdirs creates missing parent directories too; its result is not checked, and a
                // failure would only show up later in the downloader.
                cacheDir.mkdirs();
                //generate a filepath
                final String toPath = cache.generatePath(fromUri);
                // The generated path is stored on the entry before the request is sent, so TO_PATH
                // is read back from the store and getPath answers with the same value while the
                // download runs.
                cache.setPath(fromUri, toPath);
                //start the download
                final Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.privinor.ostnaruto.extra.TO_PATH", cache.getPath(fromUri));
                downloaderIntent.putExtra("com.privinor.ostnaruto.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.privinor.ostnaruto.extra.AUTOPLAY", autoplay);
                downloaderIntent.putExtra("com.privinor.ostnaruto.extra.OVERWRITE", false); //never overwrite
                //set up array of unacceptable mime types
                final ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.privinor.ostnaruto.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloaderIntent);
            }
        }
        return status;
    }

    /**
     *
     * This loads the cache if necessary.
     */
    public final void switchCache(final String fileName) {
        // fileName must be non-null, since length() is called on it directly; an empty name is
        // ignored.
        if(fileName.length() > 0) {
            if((cacheFileName == null) || (cacheFileName.length() == 0)) {
                //no cache yet
                loadCache(fileName);
            } else {
                //if cacheFileName != fileName, save the current cache and load the new one
                if(!fileName.equals(cacheFileName)) {
                    // Example: with store "a.dat" loaded, switchCache("b.dat") sets pendingFile to
                    // "b.dat" and saves "a.dat"; the saver receiver then calls loadCache("b.dat"),
                    // and the LOADED result makes "b.dat" the current file.
                    pendingFile = fileName;
                    saveCache(cacheFileName);
                } else {
                    // Asking for the file already loaded cancels any earlier pending switch.
                    pendingFile = "";
                }
            }
        }
    }

    final void loadCache(final String fileName) {
        //check for a valid fileName
        if(fileName != null && fileName.length() > 0) {
            if(cache != null) {
                // A second request for the name already loading is dropped; a request for a
                // different name starts a new load, and results for the older name are then
                // ignored because loadingFile has changed.
                if(!fileName.equals(loadingFile)) {
                    final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.privinor.ostnaruto.extra.FILENAME", fileName);
                    loading = true;
                    loadingFile = fileName;
                    startService(loaderIntent);
                    // Clearing pendingFile here means a switch is complete once its load has
                    // started, not once it has finished.
                    if(fileName.equals(pendingFile)) {
                        pendingFile = "";
                    }
                }
            }
        }
    }

    private void saveCache(final String fileName) {
        if(fileName != null && fileName.length() > 0) {
            if(cache != null) {
                // The whole current store is sent as a parcelable extra, so the saver writes the
                // store as it stood at this moment; later changes need another save.
                if(!fileName.equals(savingFile)) {
                    final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    saverIntent.putExtra("com.privinor.ostnaruto.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                    saverIntent.putExtra("com.privinor.ostnaruto.extra.FILENAME", fileName);
                    saving = true;
                    savingFile = fileName;
                    startService(saverIntent);
                }
            }
        }
    }

    /**
     *
     * Cancel an existing download.
     * Does nothing if the download is queued or already done.
     */
    public final void cancelDownload(final String fromUri) {
        if(cache != null && fromUri != null && fromUri.length() > 0) {
            //get state of download
            final CacheState state = cache.getStatus(fromUri);
            // Only a DOWNLOADING entry produces a cancel request; if the downloader answers with
            // its CANCELLED broadcast, FileDownloaderReceiver sets the entry to CANCELLED.
            if(state != CacheState.QUEUED) {
                if(state == CacheState.DOWNLOADING) {
                    //cancel the download
                    final Intent cancelIntent = new Intent("com.privinor.ostnaruto.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", fromUri);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     *
     * Delete the cached file of the given URI from disk.
     */
    public final boolean deleteFile(final String fromUri) {
        // Returns true when caching is enabled and the entry is cached, even when the file is
        // already gone or the delete later fails; the result only says whether a delete was
        // attempted.
        boolean status = false;
        if(cache != null && fromUri != null && fromUri.length() > 0) {
            status = CachePreferences.isCacheEnabled() && cache.isCached(fromUri);
            if(status) {
                //get the path
                final String path = cache.getPath(fromUri);
                if(path != null && path.length() > 0) {
                    if(new File(path).exists()) {
                        // FileDeleteTask deletes the file off the calling thread and reports
                        // through onDeleted, so the store is updated and DELETED or ERROR is
                        // broadcast only after this method has returned.
                        new FileDeleteTask(new DeleteCallback() {
                            @Override
                            public final void onDeleted(final boolean status) {
                                // A service destroyed meanwhile has saved and dropped its store.
                                if(cache == null) {
                                    return;
                                }
                                if(status) {
                                    cache.setDownloaded(fromUri, false);
                                    // After a delete the entry stays in the store as READY with
                                    // downloaded set to false, so a later download call fetches it
                                    // again.
                                    cache.setStatus(fromUri, CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    final String errorMessage = getString(R.string.unable_to_delete_file, path);
                                    broadcastError(fromUri, errorMessage);
                                }
                            }
                        }).execute(path);
                    } else {
                        // A missing file is treated as already deleted: the entry is reset the
                        // same way, but no DELETED broadcast is sent.
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheState.READY);
                    }
                }
            }
        }
        return status;
    }

    final void broadcastError(final String fromUri, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.privinor.ostnaruto.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostnaruto.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.privinor.ostnaruto.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.privinor.ostnaruto.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.privinor.ostnaruto.extra.FROM_URI", fromUri);
        intent.putExtra("com.privinor.ostnaruto.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Bound clients get a ServiceBinder wrapping this instance, through which they can call
        // the public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        //replace a missing or default cache
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Status changes on the store are both broadcast and passed to listener; the loader
        // receiver attaches an identical listener whenever it swaps in a loaded store.
        cache.setListener(new StatusListener() {
            @Override
            public final void onStatusChanged(final String fromUri, final CacheState status) {
                broadcastStatus(fromUri, status);
                if(listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });
        //downloader
        if(downloaderReceiver == null) {
            //register receiver to be notified of statuses
            final IntentFilter downloaderFilter = new IntentFilter("com.privinor.ostnaruto.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.privinor.ostnaruto.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.privinor.ostnaruto.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.privinor.ostnaruto.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        //cache saver
        if(saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.privinor.ostnaruto.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.privinor.ostnaruto.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.privinor.ostnaruto.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // The saving and loading state is reset when its receiver is registered, since
                // results for requests made before that could not be received.
                saving = false;
                savingFile = "";
            }
        }
        //cache loader
        if(loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.privinor.ostnaruto.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.privinor.ostnaruto.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.privinor.ostnaruto.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // On Android 13 (API 33) and later a receiver registered at runtime must be declared
        // exported or not; RECEIVER_NOT_EXPORTED limits these three to broadcasts from this app.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        //unregister the receivers
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared before the final saveCache call; otherwise a save already
            // running for cacheFileName would make saveCache skip it as a duplicate.
            saving = false;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        //save the cache to disk
        saveCache(cacheFileName);
        if(cache != null) {
            // The listener is detached before the store is dropped, so any status change reported
            // by the old store after this point does not reach the destroyed service.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Each request arrives as an intent action; START and SET_ITEM only ensure the service is
        // running and do nothing else here.
        final String action = intent.getAction();
        if("com.privinor.ostnaruto.AudioCache.action.START".equals(action)) {
            //nothing to do
        } else if("com.privinor.ostnaruto.AudioCache.action.LOAD_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("com.privinor.ostnaruto.extra.FILENAME");
            if((fileName == null) || (fileName.length() == 0)) {
                // A LOAD_CACHE or SAVE_CACHE request without a name falls back to the same default
                // store file, so the two actions address the same file.
                fileName = "com.privinor.ostnaruto_cache.dat";
            }
            loadCache(fileName);
        } else if("com.privinor.ostnaruto.AudioCache.action.SAVE_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("com.privinor.ostnaruto.extra.FILENAME");
            if((fileName == null) || (fileName.length() == 0)) {
                fileName = "com.privinor.ostnaruto_cache.dat";
            }
            saveCache(fileName);
        } else if("com.privinor.ostnaruto.AudioCache.action.SET_ITEM".equals(action)) {
            //nothing to do
        } else if("com.privinor.ostnaruto.AudioCache.action.DOWNLOAD".equals(action)) {
            final String fromUri = intent.getStringExtra("com.privinor.ostnaruto.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.privinor.ostnaruto.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.privinor.ostnaruto.extra.AUTOPLAY", false);
            // The result of download and deleteFile is not used here; callers see the outcome only
            // through the AudioCache broadcasts.
            download(fromUri, overwrite, autoplay);
        } else if("com.privinor.ostnaruto.AudioCache.action.DELETE".equals(action)) {
            final String fromUri = intent.getStringExtra("com.privinor.ostnaruto.extra.FROM_URI");
            deleteFile(fromUri);
        }
        // START_NOT_STICKY means Android does not restart the service after killing it unless new
        // start intents are pending, so a killed service does not reload its store by itself.
        return START_NOT_STICKY;
    }

}
