/*
 * Checked exception thrown by AdvancedAsyncTask.get when no Future exists yet because execute was
 * never called.
 */
package net.prirevex.prirevex.async;

public class TaskNotExecutedException extends Exception {

    //-------------------------------------------------------------------------//
    // CONSTRUCTOR ---> TaskNotExecutedException
    //-------------------------------------------------------------------------//
    public TaskNotExecutedException() {
        super("Task not executed before calling get()");
    }
    //-------------------------------------------------------------------------//

}
