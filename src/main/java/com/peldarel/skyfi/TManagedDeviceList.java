package com.peldarel.skyfi;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

// Manage a list of devices that we've communicated with. Every cleanoutInterval_seconds, cycle through the list and delete
// any device which did not report itself in the last max_age_before_discarding_seconds.
class TManagedDeviceList<tDescriptor>
 {
//Simple structure to remember when we last saw this device....
 class TDeviceThatWasSeen
  {
   public tDescriptor descriptor;
   public long when_ms;
   /**
    * The timestamp uses uptime, the same clock Cleanout_OldDevices compares against, so wall-clock
    * changes never age an entry.
    */
   TDeviceThatWasSeen(tDescriptor desc) {descriptor=desc;when_ms=android.os.SystemClock.uptimeMillis();}
  }

 /**
  * Holds the same ids as fDeviceMap's keys. AddDevice and Cleanout_OldDevices update both, so any
  * new removal path must touch both.
  */
 private ArrayList<String> fDeviceList = new ArrayList<String>(); // Dupe list for methods w/o keys
 public Map<String, TDeviceThatWasSeen> fDeviceMap = new HashMap<String, TDeviceThatWasSeen>();
 private int fMax_age_before_discarding_seconds; 
 private ScheduledExecutorService scheduleTaskExecutor= Executors.newScheduledThreadPool(5);
 
 TManagedDeviceList(int cleanoutInterval_seconds,int max_age_before_discarding_seconds) 
  { 
   fMax_age_before_discarding_seconds=max_age_before_discarding_seconds;
   //Hilarious way to call a func. every X seconds....
   scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {public void run() {Cleanout_OldDevices();}}, cleanoutInterval_seconds,cleanoutInterval_seconds, TimeUnit.SECONDS); 
  }

 /**
  * Returns the internal list itself, so cleanouts show through to the caller.
  */
 public ArrayList<String> GetDeviceList() {return fDeviceList;}
 
 //Call when closing. if I understand the service.shutdown() javadoc, then it's a good idea to clean up prevailing threads, sooner rather than later.
 public void Close()
  { 
   try
    {
     scheduleTaskExecutor.shutdown();
     // shutdown stops further periodic runs, and this waits up to 4 s for a cleanout already
     // running.
     if (scheduleTaskExecutor.awaitTermination(4000, TimeUnit.MILLISECONDS))
      {
        LogMsg("Closing Successful");
      }
     else
      {
        //pool didn't terminate after the specified time
        LogMsg("**** Closing Failed");
      }
    }
   catch(InterruptedException ie)
    {
      LogMsg("Closing Failed:"+ie.getMessage());
    }
  }

 private void LogMsg(String msg) {System.out.println("~~~ TManagedDeviceList:"+msg);}
 
 private synchronized void Cleanout_OldDevices()
  {
   LogMsg("Cleaning out old devices from the list of "+fDeviceMap.size()+" entries.");
   if (fDeviceMap.size()>0)
    {
     long now_ms=android.os.SystemClock.uptimeMillis();
     // For example, with a 30 s max age and now at 100000 ms, entries seen before 70000 ms are
     // dropped.
     long earliest_allowed_ms=now_ms-this.fMax_age_before_discarding_seconds*1000;
     // This is negative while uptime is still below the max age, when no entry can be old enough
     // yet.
     if (earliest_allowed_ms>=0)
      {
       for (Iterator<Map.Entry<String, TDeviceThatWasSeen>> it = fDeviceMap.entrySet().iterator(); it.hasNext();)
        {
         Map.Entry<String, TDeviceThatWasSeen> entry = it.next();
         String device=entry.getKey();
         TDeviceThatWasSeen deviceInfo=entry.getValue();
         if (deviceInfo.when_ms<earliest_allowed_ms)
          {
           LogMsg("Discarding device `"+device+"`. Previously seen "+(now_ms-deviceInfo.when_ms)+"ms ago");
           // Removing through the iterator lets the loop continue over the map it is walking.
           it.remove();
           fDeviceList.remove(device);
          }
        }
      }
    }
  }

//Add this device, or update it, if it already is in the list
 public synchronized void AddDevice(String thisId, tDescriptor thisLocation) 
  { 
   TDeviceThatWasSeen seen=fDeviceMap.get(thisId);
   if (seen==null) 
    {
     LogMsg("Adding device `"+thisId+"` @"+thisLocation);
     fDeviceMap.put(thisId, new TDeviceThatWasSeen(thisLocation));
    }
   else
    {
     LogMsg("Refreshing device `"+thisId+"` @"+thisLocation+". Previously seen "+(android.os.SystemClock.uptimeMillis()-seen.when_ms)+"ms ago");
     // A refresh replaces the entry, so its age starts again from now.
     fDeviceMap.put(thisId, new TDeviceThatWasSeen(thisLocation));
    }
   
   // Refreshes also reach here, so this check keeps the list free of duplicate ids.
   if (!fDeviceList.contains(thisId))
    {
      fDeviceList.add(thisId);
    }
  }
 
 public tDescriptor GetDevice_Descriptors (String anId) 
  {
   TDeviceThatWasSeen d=fDeviceMap.get(anId);
   return (d==null)? null : d.descriptor ;
  }
 
 /**
  * This is the map's live key view, so later adds and cleanouts change it.
  */
 public Set<String>  GetDevice_IDs() {return fDeviceMap.keySet();}
 
 public int Count() {return fDeviceMap.size();}
 
 }
