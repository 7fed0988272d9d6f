/*
 * Binder that carries the AppseeBackgroundUploader it was built with, so code holding this binder
 * can reach that object through getUploader.
 */
package app.core;

import android.os.Binder;

import com.appsee.AppseeBackgroundUploader;

public class UploaderBinder extends Binder {
    public final AppseeBackgroundUploader uploader;

    public UploaderBinder(AppseeBackgroundUploader uploader) {
        this.uploader = uploader;
    }

    public AppseeBackgroundUploader getUploader() {
        return uploader;
    }
}
