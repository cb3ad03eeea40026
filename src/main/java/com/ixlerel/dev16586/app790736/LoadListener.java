package com.ixlerel.dev16586.app790736;

/**
 * Told on the main thread when a track has been loaded, with what was loaded, or that it could not
 * be.
 */
public interface LoadListener {

    void onDownloadFinish(String result);

    void onUrlLoadError();
}
