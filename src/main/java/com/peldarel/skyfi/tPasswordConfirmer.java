package com.peldarel.skyfi;

class tPasswordConfirmer
 {
  private volatile String currentPassword_ForId = null;
  private String         currentId = null;           // Just a cache to speed up reading stored values.


  //Have we been told the current password has been confirmed by our user?
  private boolean fWasChecked = false; //Hast it been checked by the user for current password?
  private boolean fDidPass =  false;   //Did it pass?
  
  public tPasswordConfirmer()
   {
   }
  
  //Human readable approximation
  public String Get_StateAsText()
   {
    // fDidPass is read only once fWasChecked is set.
    return fWasChecked?(fDidPass?"Passed":"Failed"):"Not Checked";
   }

  
  // Need to distinguish "in the process of checking so not filling the display" from
  //                     "definitely isn't being checked"...
  public boolean Do_Update(boolean amSuccessful, String serial)
   {
    boolean needPassword = !StdUtils.StringIsEmpty(currentPassword_ForId);
    
    if ( !java.util.Objects.equals(serial, currentId)) 
     {
      fWasChecked = false;
     }

    // Success counts as a confirmed pass only when a password is stored. With none stored, success
    // leaves the check state alone.
    if (amSuccessful)
     {
      if (needPassword)
       {
        fWasChecked = true;
        fDidPass = true;
        currentId = serial;
       }
     }
    else
     {
      // Any failure marks the password as checked and failed, which makes Get_PasswordIsNeeded
      // return true.
      fWasChecked = true;
      fDidPass = false;
      currentId = serial;
     }
    
    return needPassword;  
   }
  
  public boolean Get_PasswordWasConfirmed() { return fWasChecked &&  fDidPass; }
  
  public boolean Get_PasswordIsNeeded() { return fWasChecked && !fDidPass; }
  
  public void Password_Set (String serialId, String new_pword)
   {
    fWasChecked = false;
    fDidPass = false; // Reveal that there is a password, but it was not checked.
      
    currentPassword_ForId = new_pword;
    currentId = serialId;
    // This is stored under "acpwd_" plus the serial, the same key GetPasswordFor reads back.
    AppSettings.Preference_Set("acpwd_" + serialId, new_pword);
   }
  
  public String GetPassword_() { return currentPassword_ForId; }
  
  public String GetPasswordFor (String serial)
  {
    // Preferences are read only when the serial is not the cached one. Afterwards it becomes the
    // cached id.
    if (currentId == null || !currentId.equals(serial))
    {
      String cachedPassword = AppSettings.Preference_Get("acpwd_" + serial);
      currentId = serial;
      currentPassword_ForId = cachedPassword;
    }
    return currentPassword_ForId; 
  }
  
}
