package net.prirevex.prirevex.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared by every AdvancedAsyncTask: the executor service runs doInBackground, and the handler
 * posts the callbacks to the main looper.
 */
public class AsyncWorker {

    private static AsyncWorker instance;

    private final ExecutorService executorService = Executors.newCachedThreadPool();
    private final Handler handler = new Handler(Looper.getMainLooper());

    //-------------------------------------------------------------------------//
    // SINGLETON ---> AsyncWorker
    //-------------------------------------------------------------------------//
    public static synchronized AsyncWorker getInstance() {
        if (instance == null) {
            instance = new AsyncWorker();
        }
        return instance;
    }
    //-------------------------------------------------------------------------//

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public Handler getHandler() {
        return handler;
    }

}
