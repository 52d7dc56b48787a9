/*
 * Calls the listener when Trigger has not been called for longer than the timeout. Start replaces
 * any running thread, stamps the shared lastTrigger and starts a polling thread; Trigger refreshes
 * that stamp from any thread.
 */
package de.telvizo;

public class WatchDog {

	 private WatchDogListener m_listener = null;
	 private long m_timeoutMs = 0;
	 private WatchDogThread watchDogThread = null;
	 private volatile long lastTrigger = 0;
	 
	 public interface WatchDogListener
	 {
		 public void OnWatchDogElapsed();
	 }
	 
	public WatchDog(WatchDogListener wdListener)
	{
		 m_listener = wdListener;
		 m_timeoutMs = 1000;
	}
	 
	/**
	  * Cancels the watch dog and its thread!
	  */
	 @Override
	 protected void finalize() throws Throwable {
		 Stop();
		 super.finalize();
	 }

	public void Start(long timeoutInMs)
	{
		Stop();
		m_timeoutMs = timeoutInMs;
		Trigger();
		watchDogThread = new WatchDogThread();
		watchDogThread.start();
	}
	
	public void Stop()
	{
		if(watchDogThread != null)
		{
			watchDogThread.Terminate();
			watchDogThread = null;
		}
	}
	
	public void Trigger()
	{
		lastTrigger = System.currentTimeMillis();
	}
	
	private class WatchDogThread extends Thread
	 {
		 private volatile boolean run = true;
		 public void run ()
		 {
			 while(run)
			 {
				 long curTm = System.currentTimeMillis();
				 long delta = curTm - lastTrigger;
				 if(delta > m_timeoutMs)
				 {
					 if(m_listener != null)
					 {
						 m_listener.OnWatchDogElapsed();
					 }
					 // Restarting the period makes the listener fire again once per timeout while
					 // no Trigger arrives.
					 lastTrigger = curTm;
					 delta = 0;
				 }
				 
				 try {
					// Sleeps until the next deadline; e.g. timeout 1000 and a trigger 300 ms ago
					// sleeps 700 ms.
					sleep(m_timeoutMs - delta);
				} catch (InterruptedException e) {
					//nothing to do, we can just dream on :)
				}
			 }
		 }
		 
		 public void Terminate ()
		 {
			 // The loop sees this only after its current sleep ends, up to one timeout later.
			 run = false;
		 }
		 
	 }
}
