/*
 * Feeds queued Runnables to an Executor from a dispatcher loop, which is this object's run method.
 * add wraps each task and appends it to a shared queue, and run waits on that queue. The loop then
 * hands tasks to the executor in order, removing each only after execute accepts it. When the
 * executor rejects a task, the loop waits for the running count to drop before it retries that
 * same task.
 */
package ru.brivalia.task;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import ru.brivalia.log.ILog;
import ru.brivalia.log.LogInstance;

public class TaskManager implements ITaskManager, Runnable
{
private final static String LOG_TAG = "TASK_MANAGER";
private Queue<TaskManager.LocalTask>		_taskQueue;
/**
 * Counts tasks given to the executor whose run has not yet ended; each decrement notifies waiters
 * on _taskQueue.
 */
private AtomicInteger						_count;
private Executor							_exec;
private ILog								_log;

private class LocalTask implements Runnable
{
private Runnable	_run;
private ILog		_log;

public LocalTask(Runnable run)
{
	if ( run == null )
	{
		throw new NullPointerException("run must be not null");
	}
	_run = run;
	_log = LogInstance.get_log(LocalTask.class);
}

public void before_run()
{
	TaskManager.this.increment_thread();
}

public void exception_run()
{
	TaskManager.this.decrement_thread();
}

public void after_run()
{
	TaskManager.this.dequeue();
}

private void before_end()
{
	exception_run();
}

public void run()
{
	try
	{
		_run.run();
	}
	 catch(Throwable exc)
	 {
		 if ( _log != null )
		 {
			 _log.error(LOG_TAG, LocalTask.class.getName(), exc);
		 }
	}
	 finally 
	 {
		 // Lowers the counter even when the task throws, which also wakes a dispatcher blocked in
		 // wait_exec.
		 before_end();
	 }
}
}

public TaskManager(Executor exec)
{
	if ( exec == null )
	{
		throw new NullPointerException("exec must be not null");
	}
	_taskQueue = new LinkedList<TaskManager.LocalTask>();
	_count = new AtomicInteger(0);
	_exec = exec;
	_log = LogInstance.get_log(TaskManager.class);
}

private void increment_thread()
{
	_count.incrementAndGet();
}

private  void decrement_thread()
{
	_count.decrementAndGet();
	synchronized(_taskQueue)
	{
		_taskQueue.notifyAll();
	}
}

private void wait_exec(int count) throws InterruptedException
{
	while ( _count.get() > count )
	{
		synchronized(_taskQueue)
		{
			// The count is checked again under the lock because decrement_thread notifies under
			// the same lock, so a finish between the outer test and wait cannot be missed.
			if ( _count.get() > count )
			{
				_taskQueue.wait();
			}
		}
	}
}

private LocalTask dequeue()
{
	LocalTask		res = null;

	try 
	{
		if ( _taskQueue != null )
		{
			synchronized (_taskQueue) 
			{
				if ( !_taskQueue.isEmpty() )
				{
					res = _taskQueue.remove();	
				}
			}
		}
	}
	 catch (NoSuchElementException exc) 
	 {
		 if ( _log != null )
		 {
			 _log.error(LOG_TAG, TaskManager.class.getName(), exc);
		 }
	}
	return res;	
}

private LocalTask peek()
{
	LocalTask		res = null;

	try 
	{
		if ( _taskQueue != null )
		{
			synchronized (_taskQueue) 
			{
				if ( !_taskQueue.isEmpty() )
				{
					res = _taskQueue.peek();	
				}
			}
		}
	}
	 catch (NoSuchElementException exc) 
	 {
		 if ( _log != null )
		 {
			 _log.error(LOG_TAG, TaskManager.class.getName(), exc);
		 }
	}
	return res;	
}


@Override
public boolean add(Runnable run)
{
	boolean				res = false;

	if ( run != null )
	{
		synchronized (_taskQueue) 
		{
			res = _taskQueue.add(new LocalTask(run));
			if ( res )
			{
				_taskQueue.notifyAll();
			}
		}
	}
	return res;
}

private boolean run_task(LocalTask query)
{
	boolean res = false;
	if ( query != null && _exec != null )
	{
		try 
		{
			// Raised before execute because the task may finish, and lower the counter, before
			// execute returns.
			query.before_run();
			_exec.execute(query);
			// Removes the head, which is the peeked task, since only this path dequeues and add
			// appends at the tail.
			query.after_run();
			res	= true;
		}
		catch(RejectedExecutionException exc)
		{
			// Undoes before_run; returning false makes the loop wait and retry the same task.
			query.exception_run();
			if ( _log != null && _log.is_info_mode() )
			{
				_log.info(LOG_TAG, TaskManager.class.getName(), exc);
			}
		}
		 catch (NullPointerException exc) 
		 {
			 query.exception_run();
				if ( _log != null  )
				{
					_log.error(LOG_TAG, TaskManager.class.getName(), exc);
				}
		}
		 catch (Throwable exc) 
		 {
			 query.exception_run();
				if ( _log != null  )
				{
					_log.error(LOG_TAG, TaskManager.class.getName(), exc);
				}
		}
	}
	return res;
}

private void run_task() throws InterruptedException
{
	while ( true )
	{
		LocalTask query = peek();
		if ( query != null && _exec != null )
		{
			if ( !run_task(query) )
			{
				// Waits until one fewer task is running than now; with 3 running it returns once
				// the count is 2 or less, and with 0 running it returns at once.
				wait_exec(Math.max(0,_count.get() - 1));
			}
		}
		 else 
		 {
			 break;
		 }
	}
}

public void run() 
{
	try 
	{
		while ( _taskQueue != null )
		{
			synchronized (_taskQueue) 
			{
				// A single wait, not a loop: if it wakes with the queue still empty, run_task
				// finds nothing and the outer loop waits again.
				if ( _taskQueue.isEmpty() )
				{
					_taskQueue.wait();
				}
			}
			
			run_task();
		}
	}
	 catch (InterruptedException exc) 
	 {
		 if ( _log != null && _log.is_info_mode() )
		 {
			 _log.info(LOG_TAG, TaskManager.class.getName(), exc);
		 }
	}
}
}
