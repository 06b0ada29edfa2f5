/*
 * Opens a ten-second window at construction; Check hands back the same object until the window
 * ends, then null, so callers reassign its result and treat non-null as "still ignoring device
 * data".
 */
package com.peldarel.skyfi;

public class tResponseDiscard
 {
  private String logMarker; 
  private long start_ms;
  
  tResponseDiscard(String theLogMarker)
   {
    logMarker = theLogMarker;
    start_ms=System.currentTimeMillis();
    System.out.println("tResponseDiscard(`"+logMarker+"`): Start ignore of device data.");
   }
  
  /**
   * A start_ms of zero counts as elapsed; otherwise the window ends once more than 10000 ms of
   * wall-clock time has passed.
   */
  boolean hasElapsed() {return start_ms == 0 || System.currentTimeMillis()-start_ms > 10000;} //Ten seconds
  
  public static tResponseDiscard Check(tResponseDiscard thisValue)
   {try
    {
     if (thisValue!=null && thisValue.hasElapsed()) {System.out.println("tResponseDiscard(`"+thisValue.logMarker+"`) Now responding to device data again."); thisValue=null; }
    }
   catch (Exception e) {thisValue=null;}//No nullpoiner here! 
   return thisValue;
   }

 }
