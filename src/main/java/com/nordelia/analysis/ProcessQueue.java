package com.nordelia.analysis;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/*
 *  Single background processing thread
 *  Runs queued requests in order of priority, and an idle task when no request is waiting
 */

public class ProcessQueue
{

    private static ProcessQueue instance = null;
    private static final String[] queueNames = {
            "Immediate",
            "Priority",
            "GUI",
            "Process"
    };
    private static ArrayList<ConcurrentLinkedQueue<Runnable>> queues =
            new ArrayList<>();
    private static Stoppable idleTask = null;
    private static boolean running = true;
    private static Thread thread = null;
    private static String status = "not started";
    private static Object current = null;
    private static boolean wakeRequested = false;

    private static int loopCount = 0;
    private static int wakeCount = 0;

    public static void pause()
    {
        running = false;
    }

    public static void resume()
    {
        running = true;
    }

    public static void start()
    {
        if (instance == null)
        {
            instance = new ProcessQueue();
            for (int i = 0; i < queueNames.length; i++)
            {
                queues.add(new ConcurrentLinkedQueue<>());
            }
            thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    instance.loop();
                }
            }, "Process");
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();
        }
    }

    public static void runBlocking(CompletableTask task)
    {
        task.setDone(false);
        // Index 0 is polled first by the loop, so this task runs ahead of every other queued
        // request.
        instance.enqueue(task, 0);
        // Waits in a loop because the notify also fires for other tasks and for enqueues; must not
        // be called on the process thread, which would wait on itself. Done is checked under the
        // lock that the notify takes, so a task that finishes just before the wait is not missed.
        synchronized (instance)
        {
            while (!task.isDone())
            {
                try
                {
                    instance.wait();
                } catch (InterruptedException x)
                {
                    // discard
                }
            }
        }
    }

    public static void postPriority(Runnable task)
    {
        instance.enqueue(task, 1);
    }

    public static void postGui(Runnable task)
    {
        instance.enqueue(task, 2);
    }

    public static void postProcess(Runnable task)
    {
        instance.enqueue(task, 3);
    }

    public static void setIdleTask(Stoppable task)
    {
        idleTask = task;
    }

    private void enqueue(Runnable task, int index)
    {
        queues.get(index).add(task);
        synchronized (this)
        {
            notifyAll();
        }
    }

    private void loop()
    {
        // As long as there is a request in the queue, execute it
        // Otherwise, if an idle task is set and we are not paused,
        // step the idle task
        // Otherwise, wait on our monitor

        while (true)
        {
            loopCount++;
            // Check the queues in order of priority
            Runnable request = null;
            // Polls queues from index 0 up, so a lower index always wins; one request per pass
            // keeps priorities current.
            for (ConcurrentLinkedQueue<Runnable> q : queues)
            {
                request = q.poll();
                if (request != null) break;
            }
            if (request != null)
            {
                status = "running request ";
                current = request;
                request.run();
                current = null;
                if (request instanceof CompletableTask)
                {
                    ( (CompletableTask) request ).setDone(true);
                    synchronized (instance)
                    {
                        notifyAll();
                    }
                }
                continue;
            } else if (running)
            {
                Stoppable task = idleTask;
                if (task != null)
                {
                    status = "running task ";
                    current = task;
                    // A true result means more work may follow, so the loop goes on without waiting.
                    boolean moreWork = task.runStep();
                    current = null;
                    if (moreWork) continue;
                }
            }
            // If no queue has command, neither idletask, pause and wait
            synchronized (this)
            {
                int queued = 0;
                for (ConcurrentLinkedQueue<Runnable> q : queues)
                {
                    queued += q.size();
                }
                // Counting under the lock, together with notifyAll under the same lock in enqueue
                // and wake, keeps a request posted just now from being missed.
                if (queued == 0 && !wakeRequested)
                {
                    status = "waiting";
                    // Wait requires lock object
                    try
                    {
                        wait();
                    } catch (InterruptedException x)
                    {
                        // ignore
                    }
                }
                wakeRequested = false;
            }
        }
    }

    public static void wake()
    {
        synchronized (instance)
        {
            wakeCount++;
            wakeRequested = true;
            instance.notifyAll();
        }
    }

    public static void clearQueues()
    {
        for (ConcurrentLinkedQueue<Runnable> q : queues)
        {
            q.clear();
        }
    }

    @SuppressLint("DefaultLocale")
    public static String describe()
    {
        Object request = current;
        StringBuilder sb = new StringBuilder("Process queues ");
        for (int i = 0; i < queues.size(); i++)
        {
            sb.append(queueNames[i])
                    .append(": ")
                    .append(queues.get(i).size())
                    .append(i < queues.size() - 1 ? ", " : "\n");
        }
        sb.append(String.format(
                "Process queue %s %s, %d loops, %d wakes\n",
                status, request != null ? request.toString() : "", loopCount,
                wakeCount));
        return sb.toString();
    }

    public static int pendingCount()
    {
        int count = 0;
        for (ConcurrentLinkedQueue<Runnable> q : queues)
        {
            count += q.size();
        }
        return count;
    }

    public static void checkThread()
    {
        // Before start is called thread is null, so every caller fails this check.
        if (Thread.currentThread() != thread)
        {
            throw new RuntimeException("Not on Process Queue");
        }
    }
}
