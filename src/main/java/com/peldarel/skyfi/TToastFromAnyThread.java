package com.peldarel.skyfi;

import android.view.View;
import android.widget.Toast;

//Show a toast from the UI thread, no matter what we're running in when we want to show it.
//Do nothing if the message is NULL...

public class TToastFromAnyThread implements Runnable 
 {
   private String fMsg;
   private int fDuration;
   private Toast fToast;

   TToastFromAnyThread(String msg, int duration) 
    {
      fMsg = msg;
      fDuration = duration;
      fToast=null;
    }

   public void run() 
    {
     if (fMsg!=null) 
      {
       // The first run creates the toast. Later runs reuse it, so ShowWith updates the toast
       // already shown.
       if (fToast==null)  
        {
         fToast=Toast.makeText(AppPeldarel.thisApp.getBaseContext(), fMsg, fDuration); 
        }
       else
        {
         fToast.setText(fMsg);
         fToast.setDuration(fDuration);
        }
       
       fToast.show();
      }
    }

   public  void ShowThis()
    { 
     if (fMsg!=null)
      {
       // run always executes on the UI thread, which is where the toast is made and shown.
       AppPeldarel.thisApp.mainA.runOnUiThread(this);
      }
    }
   
   /**
    * Each call builds a new instance, so Show never reuses an earlier toast.
    */
   public static TToastFromAnyThread MakeToast(String msg, int duration) {return (new TToastFromAnyThread(msg,duration));}
   
   public boolean isVisible()
    {
     boolean result = false;
     
     try 
      {
       if (this.fToast != null) 
        {  
          View view = fToast.getView(); 
          if (view != null)
           {
            result = view.isShown();
           }
        }
      } 
     catch (Exception e) 
      {
       //We'll leave a silent presumption of false...
      }
     // This is false when no toast exists yet, when getView gives null, or when it throws.
     return result;
    }
   
   public static void Show(String msg, int duration) {MakeToast(msg,duration).ShowThis();}

   private void LogMsg(String msg) {System.out.println("ToastFromAnyThread:"+((msg==null)?"<null>":msg));}
   
   //You can call this again to update it, as long as the old one is being called from the UI thread.
   public void ShowWith(String msg, int duration)
    {
     LogMsg(msg);
     this.fMsg=msg;
     this.fDuration=duration;
     this.ShowThis();
    }
  }
