/*
 * Runs a single daemon thread that loops: it fires due timers, sleeps in Selector.select until the
 * next timer or at most 1 s, then runs the events posted since the last pass. post and addTimer
 * wake the selector, so new work starts promptly. Events run in posting order, and one that throws
 * a RuntimeException is logged without stopping the rest. It also registers an alarm receiver and
 * schedules a 5 s wakeup alarm through Android's AlarmManager.
 */
package com.belrazo.binder.transport;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.belrazo.binder.SessionReceiver;
import com.belrazo.binder.util.TagLogger;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Reactor implements Runnable {

	private static final TagLogger log = TagLogger.forClass(Reactor.class);
	
	/**
	 * Created when the class loads, so the thread starts on first use of Reactor.
	 */
	private static Reactor instance = new Reactor();
	/**
	 * Upper bound on each select wait; a timer due sooner shortens it.
	 */
	private static long selectTimeoutMillis = 1*1000;
	
	private Thread thread = null;
	private Selector selector = null;
	private List<ReactorEvent> pendingEvents = new ArrayList<ReactorEvent>();
	
	private List<ReactorTimer> timers = new ArrayList<ReactorTimer>();
	
	public static Reactor getInstance() {
		return instance;
	}

	private Reactor() {
		        
		try {
			selector = Selector.open();
		} catch (IOException e) {
			log.error(e.toString(), e);
		}
		
		thread = new Thread(this, "ReactorThread");
		thread.setDaemon(true);
		thread.setPriority(Thread.NORM_PRIORITY + 2);
		thread.start();
	}

   private Context              context       = null;
   private SessionReceiver      alarmReceiver = new SessionReceiver();

   /**
    * Unregisters the receiver from the previous context, registers it for the package's
    * .action.SDKAlarmReceiver broadcast, then schedules the alarm; a null context only
    * unregisters.
    */
   public void setContext(Context context) {

      if (this.context != null) {
         log.info("unregister alarm");
         this.context.unregisterReceiver(alarmReceiver);
      }

      this.context = context;
      if (this.context != null) {
         log.info("register alarm");
         final IntentFilter theFilter = new IntentFilter();
         theFilter.addAction(this.context.getPackageName() + ".action.SDKAlarmReceiver");
         this.context.registerReceiver(this.alarmReceiver, theFilter);
      }
      scheduleAlarm();
   }

   /**
    * Schedules a single broadcast, 5 s of elapsed realtime from now, that wakes the device; from
    * KitKat on, setExact is needed for the time to be exact.
    */
   public void scheduleAlarm() {

      if (context == null) {
         return;
      }

      Intent intent = new Intent(context.getPackageName() + ".action.SDKAlarmReceiver");
      PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);      

      AlarmManager alm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
         log.info("alarm set");
         alm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
         		SystemClock.elapsedRealtime() + 5*1000, pi);
      } else {
         log.info("alarm setExact");
         alm.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
         		SystemClock.elapsedRealtime() + 5*1000, pi);
      }
   }   
   
	public void wakeup() {
		log.info("wakeup");
		selector.wakeup();
	}
	
	@Override
	public void run() {

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
		
		long lastTime = System.currentTimeMillis();
		
		long selectTime = 0, eventTime = 0;
		while (true) {

			long timeout = selectTimeoutMillis;
			long now = System.currentTimeMillis();

			long last = now - lastTime;
			// A gap over 5 s between passes is logged with the previous pass's select time (t1) and
			// event time (t2).
			if (last > 5*1000) {
				log.error("last run is slow, ts=" + last + ", t1="+ selectTime + ", t2=" + eventTime);
			}
			lastTime = now;

			synchronized (timers) {
				Iterator<ReactorTimer> iterator = timers.iterator();

				// iterate the timer and check
				while (iterator.hasNext()) {
					ReactorTimer timer = iterator.next();
					// Due timers fire and are removed once their repeats reach zero; the others
					// only shorten the wait. Example: a timer due in 300 ms makes select wait 300
					// ms instead of 1000.
					if (timer.getNextFireTime() <= now) {
						timer.fire(now);
						if (timer.getRemainingRepeats() == 0) {
							iterator.remove();
						}
					} else {
						long remain = timer.getNextFireTime() - now;
						if (remain < timeout) {
							timeout = remain;
						}
					}
				}
			}

			try {
				// Returns early when post or addTimer call wakeup, including the wakeup from a
				// timer fired just above, whose event then runs in this same pass.
				selector.select(timeout);
			} catch (IOException e) {
				log.error(e.toString(), e);
				// A select failure ends the loop and the thread; posted events and timers are then
				// no longer run.
				break;
			}
			selectTime = System.currentTimeMillis() - now;

			List<ReactorEvent> events = new ArrayList<ReactorEvent>();
			// Events are taken as a batch; anything posted while they run waits for the next pass.
			synchronized (pendingEvents) {
				events.addAll(pendingEvents);
				pendingEvents.clear();
			}

			Iterator<ReactorEvent> iterator = events.iterator();
			while (iterator.hasNext()) {
				ReactorEvent ne = iterator.next();

				long curentTime = System.currentTimeMillis();
				try {
					ne.execute();
				} catch (RuntimeException e) {
					log.error("run event failed, name=" + ne.getName() + ", " + e.toString(), e);
				}
				long timeCost = System.currentTimeMillis() - curentTime;
				// Events running 5 s or more are logged by name.
				if(timeCost >= 5*1000){
					log.error("run event, name=" + ne.getName());
				}
				iterator.remove(); // remove current element
			}
			// Time spent running this pass's events, reported by the slow-pass log.
			eventTime = System.currentTimeMillis() - selectTime - now;
		}
	}
	
	public void post(ReactorEvent ne) {
		postEvent(ne, false);
	}
	
	/**
	 * Both paths enqueue; the flag only changes which thread gets a log line. Timer events are
	 * expected from the reactor thread, other posts from outside it.
	 */
	public void postEvent(ReactorEvent ne, boolean isTimer) {
		if(isTimer) {
			if(Thread.currentThread() != thread) {
				log.error("timer event should always in reactor thread");
			}
			enqueue(ne);
		}else {
			if(Thread.currentThread() == thread)
				log.warn("posting in reactor thread, event=" + ne.getName());
			enqueue(ne);
		}
	}
	
	private void enqueue(ReactorEvent ne) {
		synchronized (pendingEvents) {
			pendingEvents.add(ne);
		}
		selector.wakeup();
	}
	
	public void addTimer(ReactorTimer timer) {
		synchronized (timers) {
			if (!timers.contains(timer)) {
				timers.add(timer);
			}
		}
		
		selector.wakeup();
	}
	
	/**
	 * No wakeup is needed, since removing a timer can only lengthen the wait.
	 */
	public void removeTimer(ReactorTimer timer) {
		synchronized (timers) {
			timers.remove(timer);
		} 
	}

	public boolean isReactorThread() {
		if(Thread.currentThread() == thread) {
			return true;
		}else {
			return false;
		}
	}
}
