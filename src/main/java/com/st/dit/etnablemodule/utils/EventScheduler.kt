package com.st.dit.etnablemodule.utils

import android.os.Handler

class EventScheduler(private val  operationHandler: Handler) {

    private val schedulerMap: HashMap<String, Runnable> = HashMap<String, Runnable>()
    /**
     * Stop the scheduler identified by id
     * @param id id can be any string
     */
    fun stop(id: String) {
        val task: Runnable? = schedulerMap.remove(id)
        if (task != null)
            operationHandler.removeCallbacks(task)
    }

    /**
     * Schedule a task
     * @param id task id used to stop the task
     * @param interval time in millis between two consecutive invocation of @param action
     * @param action action to be invoked with the delay @param interval
     */
    fun start(id: String, interval: Int, action: () -> Unit) {
        // Starting an id that is already running cancels the old task, so one id never drives two
        // loops.
        stop(id)
        val task = InnerRunnable(action, interval.toLong())
        schedulerMap.put(id, task)
        // The first run happens after one interval, not immediately.
        operationHandler.postDelayed(task, interval.toLong())
    }

    /**
     * Stop all scheduler task
     */
    fun stopAll() {
        for (runnable: Runnable in schedulerMap.values) {
            operationHandler.removeCallbacks(runnable)
        }
        schedulerMap.clear()
    }

    private inner class InnerRunnable(private val action: () -> Unit, private val interval: Long) :
        Runnable {
        override fun run() {
            action.invoke()
            // Reschedules only after action returns; if action throws, the loop is not posted
            // again.
            operationHandler.postDelayed(this, interval)
        }
    }

}
