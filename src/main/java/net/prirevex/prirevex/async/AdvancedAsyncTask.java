/*
 * Runs one unit of work in the style of a simple async task. execute calls onPreExecute on the
 * calling thread, submits doInBackground to AsyncWorker's executor, and then posts either
 * onPostExecute or onBackgroundError through AsyncWorker's handler. The submitted Future is kept,
 * so get can block for that same result or rethrow the background failure. publishProgress and
 * onCancelled also go through the handler. cancel only raises a volatile flag, which
 * doInBackground has to poll itself through isCancelled.
 */
package net.prirevex.prirevex.async;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public abstract class AdvancedAsyncTask<INPUT, PROGRESS, OUTPUT> {

    /**
     * Set by execute and read by both get methods. It stays null until execute runs, which is how
     * get detects a task that was never started.
     */
    private Future<OUTPUT> outputFuture;
    /**
     * Volatile so that a cancel made on one thread is seen by doInBackground when it polls
     * isCancelled on the worker thread.
     */
    private volatile boolean cancelled = false;

    private OnProgressListener<PROGRESS> onProgressListener;
    private OnCancelledListener onCancelledListener;


    /**
     * Runs on the thread that calls execute, before the work is submitted.
     */
    protected void onPreExecute() {
        // Empty, to be overriden!
    }

    /**
     * Runs on an AsyncWorker executor thread with the input passed to execute. Its return value is
     * posted to onPostExecute and also kept as the Future's result.
     */
    protected abstract OUTPUT doInBackground(INPUT input) throws Exception;

    protected void onPostExecute(OUTPUT result) {
        // Empty, to be overriden!
    }

    /**
     * Receives any Exception thrown by doInBackground, after it has been recorded to Crashlytics.
     */
    protected abstract void onBackgroundError(Exception error);

    protected void onProgress(PROGRESS progress) {
        // Empty, to be overriden!
    }

    protected boolean isCancelled() {
        return cancelled;
    }

    protected void onCancelled() {
        AsyncWorker.getInstance().getHandler().post(() -> {
            // The field is read once into a local, so a listener swap between the null check and
            // the call cannot turn into a null dereference.
            OnCancelledListener onCancelledListener = this.onCancelledListener;
            if (onCancelledListener != null) {
                onCancelledListener.onCancelled();
            }
        });
    }

    //-------------------------------------------------------------------------//

    public AdvancedAsyncTask<INPUT, PROGRESS, OUTPUT> execute() {
        // Passes a null input, so doInBackground must accept null when this overload is used.
        return execute(null);
    }

    public AdvancedAsyncTask<INPUT, PROGRESS, OUTPUT> execute(INPUT input) {

        onPreExecute();

        // Each call replaces outputFuture, so after a second execute, get waits only on the newer
        // run.
        outputFuture = AsyncWorker.getInstance().getExecutorService().submit(() -> {
            try {
                OUTPUT output = doInBackground(input);
                AsyncWorker.getInstance().getHandler().post(() -> AdvancedAsyncTask.this.onPostExecute(output));
                return output;
            } catch (Exception error) {
                // The error is recorded, handed to onBackgroundError through the handler, then
                // rethrown so the Future completes exceptionally and get throws an
                // ExecutionException wrapping it.
                FirebaseCrashlytics.getInstance().recordException(error);
                AsyncWorker.getInstance().getHandler().post(() -> AdvancedAsyncTask.this.onBackgroundError(error));
                throw error;
            }
        });

        return this;
    }

    /**
     * Blocks until the background run ends. Calling it before execute throws
     * TaskNotExecutedException.
     */
    public OUTPUT get() throws Exception {
        Future<OUTPUT> outputFuture = this.outputFuture;
        if (outputFuture == null) {
            throw new TaskNotExecutedException();
        }
        return outputFuture.get();
    }

    public OUTPUT get(long timeout, TimeUnit unit) throws Exception {
        Future<OUTPUT> outputFuture = this.outputFuture;
        if (outputFuture == null) {
            throw new TaskNotExecutedException();
        }
        // Like get, but after the timeout it throws TimeoutException and leaves the task running.
        return outputFuture.get(timeout, unit);
    }

    protected void publishProgress(PROGRESS progress) {
        // One posted runnable calls the overridable onProgress first and then the listener, so
        // both see the same value in that order.
        AsyncWorker.getInstance().getHandler().post(() -> {
            onProgress(progress);
            OnProgressListener<PROGRESS> onProgressListener = this.onProgressListener;
            if (onProgressListener != null) {
                onProgressListener.onProgress(progress);
            }
        });
    }

    /**
     * Sets only the flag. The submitted work keeps running unless doInBackground checks
     * isCancelled, and this method calls neither onCancelled nor the cancel listener.
     */
    public void cancel() {
        cancelled = true;
    }

    public void setOnProgressListener(OnProgressListener<PROGRESS> onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    public void setOnCancelledListener(OnCancelledListener onCancelledListener) {
        this.onCancelledListener = onCancelledListener;
    }

    //-------------------------------------------------------------------------//

    public interface OnProgressListener<PROGRESS> {
        void onProgress(PROGRESS progress);
    }

    public interface OnCancelledListener {
        void onCancelled();
    }

}
