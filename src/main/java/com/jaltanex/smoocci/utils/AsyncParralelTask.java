/*
 * Runs AsyncTask subclasses on serial queues that each run one task at a time on the framework's
 * shared thread pool. File work, network queries and downloads each get two queues, and every call
 * picks the shorter one, so at most two tasks of a kind run at once. Long file work and the two
 * background kinds each get a single queue, and the background queues lower the thread priority
 * before each task. The executors are static, so every subclass and instance shares the same
 * queues. Each queue starts its next task from the finally block of the one before.
 */
package com.jaltanex.smoocci.utils;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

abstract public class AsyncParralelTask<Params,Progress,Result> extends AsyncTask<Params,Progress,Result> {
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected static class MyExecutor implements Executor {
        protected MyExecutor() {
            ;
        }
    	protected MyExecutor(int priority) {
            ;
            mPriority = priority;
        }

    	/**
    	 * Null leaves the pool thread's priority unchanged.
    	 */
    	private Integer mPriority = null;
    	
        /**
         * Holds only waiting wrappers, because the running one has already been polled out; the
         * dispatch methods read its size to balance load.
         */
        final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
        private Runnable mActive;

        public synchronized void execute(final Runnable command) {
            mTasks.offer(new Runnable() {
                public void run() {
                	// The priority is set on the pool thread that runs this wrapper and is not
                	// restored afterwards.
                	if (mPriority!=null) {
                        Process.setThreadPriority(mPriority);
                    }
                	
                    try {
                        command.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // Starts the chain only when idle; while a task is running, its finally block picks up
            // the new entry.
            if (mActive == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // When the queue is empty, mActive becomes null again, so the next execute restarts
            // the chain.
            if ((mActive = mTasks.poll()) != null) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(mActive);
            }
        }
    }
    private static final MyExecutor NETWORK_DOWNLOAD_EXECUTOR0 = new MyExecutor();
    private static final MyExecutor NETWORK_DOWNLOAD_EXECUTOR1 = new MyExecutor();
    private static final MyExecutor NETWORK_QUERY_EXECUTOR0 = new MyExecutor();
    private static final MyExecutor NETWORK_QUERY_EXECUTOR1 = new MyExecutor();
    private static final MyExecutor FILEWORK_EXECUTOR0 = new MyExecutor();
    private static final MyExecutor FILEWORK_EXECUTOR1 = new MyExecutor();
    private static final MyExecutor FILEWORK_LONG_EXECUTOR = new MyExecutor();
    private static final MyExecutor BACKGROUND_LONG_EXECUTOR = new MyExecutor(Process.THREAD_PRIORITY_BACKGROUND);
    private static final MyExecutor BACKGROUND_QUICK_EXECUTOR = new MyExecutor(Process.THREAD_PRIORITY_BACKGROUND);
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public AsyncTask<Params, Progress, Result> FileworkLongExecute(Params... params) {
    	return super.executeOnExecutor(FILEWORK_LONG_EXECUTOR,params);
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public AsyncTask<Params, Progress, Result> FileworkExecute(Params... params) {
        // Goes to the executor with fewer waiting tasks, and to EXECUTOR0 on a tie. For example,
        // sizes 3 and 1 pick EXECUTOR1. The counts leave out the task that is running.
        if (AsyncParralelTask.FILEWORK_EXECUTOR0.mTasks.size()>FILEWORK_EXECUTOR1.mTasks.size()) {
        	return super.executeOnExecutor(FILEWORK_EXECUTOR1,params);
        } else {
    		return super.executeOnExecutor(FILEWORK_EXECUTOR0,params);
        }
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public AsyncTask<Params, Progress, Result> NetworkQueryExecute(Params... params) {      
        if (AsyncParralelTask.NETWORK_QUERY_EXECUTOR0.mTasks.size()>NETWORK_QUERY_EXECUTOR1.mTasks.size()) {
        	return super.executeOnExecutor(NETWORK_QUERY_EXECUTOR1,params);
        } else {
    		return super.executeOnExecutor(NETWORK_QUERY_EXECUTOR0,params);
        }    
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public AsyncTask<Params, Progress, Result> NetworkDownloadExecute(Params... params) {      
        if (AsyncParralelTask.NETWORK_DOWNLOAD_EXECUTOR0.mTasks.size()>NETWORK_DOWNLOAD_EXECUTOR1.mTasks.size()) {
        	return super.executeOnExecutor(NETWORK_DOWNLOAD_EXECUTOR1,params);
        } else {
    		return super.executeOnExecutor(NETWORK_DOWNLOAD_EXECUTOR0,params);
        }    
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public AsyncTask<Params, Progress, Result>  BackgroundLongExecute(Params... params) {
    	return super.executeOnExecutor(BACKGROUND_LONG_EXECUTOR,params);
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public AsyncTask<Params, Progress, Result>  BackgroundQuickExecute(Params... params) {
    	return super.executeOnExecutor(BACKGROUND_QUICK_EXECUTOR,params);
    }
    
}
