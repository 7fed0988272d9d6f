package com.appsee;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.UploaderBinder;

// The background upload service: a client that binds gets the service back through UploaderBinder.getUploader()
public class AppseeBackgroundUploader extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new UploaderBinder(this);
    }
}
