/*
 * Applet facade that a web page's script drives to record data from a networked product into local
 * files. Setters store the connection and logging settings: protocol, decoding mode, time and size
 * limits, decimation, multicast group and header fields. An EthReceiver thread reads these back
 * through the getters once it is created. startLogging or startLoggingTest creates that thread,
 * and the progress getters delegate to it while it exists. The thread calls
 * threadEthReceiverStopped as it ends, which closes its resources and clears the reference, so the
 * getters fall back to empty or zero; start collects the filesystem roots once, for listDir() to
 * return later.
 */
package org.telvodor.datamanager;

import java.applet.Applet;
import java.io.File;
import java.io.FileFilter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;

public class DataManager extends Applet  {

  /**
   * Receiver thread of the current session, or null when none runs; each progress getter checks it
   * before delegating.
   */
  EthReceiver itsEthRcvr= null;
  /**
   * Roots gathered by listDirInit when the applet starts, joined with '*'.
   */
  String sRoots="";
  String sSerialNum="N/A";
  String sProductName="N/A";
  String sIPLog="";
  
  /**
   * Starts as 1 and is cleared by listDirInit when a root named "/" exists; while it is 1,
   * listDir("/") returns the roots instead of listing that path.
   */
  int  is_windows=1;
  /**
   * Set by start only after the roots are collected, so test_init answers "ok" only once listDir()
   * has data.
   */
  int iIsStarted=0;
  /**
   * Per-file duration limit, compared with the receiver's count of one-second timer ticks; 0
   * disables it.
   */
  int iTimeMax=0;
  /**
   * Per-file size limit in bytes; 0 disables it, and with both limits at 0 the receiver writes a
   * single file under the unchanged name.
   */
  long lSizeMax=0;
  /**
   * Decoding mode read by EthReceiver: 0 and 1 choose a decoder, 2 records raw TCP bytes.
   */
  int iMode=0;
  
  /**
   * Connection type read by EthReceiver: 0 TCP client, 1 TCP server, 2 and 3 UDP, 4 UDP multicast.
   */
  int iProtocole=0;
  
  /**
   * Keeps one decoded frame out of every iDecimation; the default 1 keeps all of them.
   */
  int iDecimation=1;
  
  public void init ()
  {
    System.out.println("DataManager v1.32\r\n");
   
  }
  
  public void start(){
   sRoots = listDirInit() ; 
   iIsStarted=1;
  }
  
  public String test_init(){
	  if( iIsStarted==1) return "ok";
	  else return "nok";
  }
  
  /**
   * Both applet shutdown paths, destroy and stop, end any running session the same way.
   */
  public void destroy()
  {
    stopLogging();    
  }
  
  public void stop()
  {
    stopLogging();    
  }

  /**
   * Same as startLogging, but the receiver prints its events to standard output instead of calling
   * page script.
   */
  public void startLoggingTest(String productIP, String port, String file)
  {
      // Thread for the data connection.
      itsEthRcvr= new EthReceiver(this, productIP, port, file, true);
      itsEthRcvr.start();
  }  
  
  public void startLogging(String productIP, String port, String file) {
    // Thread for the data connection.
    itsEthRcvr= new EthReceiver(this, productIP, port, file, false);
    itsEthRcvr.start();
  }
  
  public void stopLogging()
  {
    if( itsEthRcvr != null )
    {
      // Clearing the loop flag lets the receiver leave its loop; exit then closes the sockets and
      // the writer, so a read that is blocked returns with an error.
      itsEthRcvr.EthReceiver_Stop();
      itsEthRcvr.exit();
    }
  }
  
  public String getFileName()
  {
      return (itsEthRcvr != null) ? itsEthRcvr.GetCurrentFileName() : "";
  }
  
  public int getFileNumber()
  {
      return (itsEthRcvr != null) ? itsEthRcvr.GetFileNumber() : 0;
  }
  
  public long getCurrentLogSize()
  {
      // Sizes come back in kilobytes, truncated: 1500 bytes logged gives 1.
      return (itsEthRcvr != null) ? itsEthRcvr.GetCurrentLogSizeinko() : 0;
  }

  public long getTotalLogSize()
  {
      return (itsEthRcvr != null) ? itsEthRcvr.GetTotalLogSizeinko() : 0;
  }
  
  public int getCurrentLogTime()
  {
      return (itsEthRcvr != null) ? itsEthRcvr.GetCurrentLogTime() : 0;
  }
  
  public int getTotalLogTime()
  {
      return (itsEthRcvr != null) ? itsEthRcvr.GetTotalLogTime() : 0;
  }
      
  
  /**
   * Called by the receiver thread as it ends, after errors and normal ends alike; exit runs again
   * here, which also stops the receiver's timer.
   */
  public void threadEthReceiverStopped()
  {
     if( itsEthRcvr != null)
         itsEthRcvr.exit(); 
	  itsEthRcvr= null;            
  }    
    
  /**
   * Returns the names of the subdirectories of a path joined with '*', so children a and b give
   * "a*b". An unreadable path or one without subdirectories gives "". An empty path, or "/" while
   * is_windows is 1, gives the roots list instead.
   */
  public String listDir(String directory){
	  String result="";
	  
	  if( directory.compareTo("") == 0){
	      return listDir();
	  }
	  if( (directory.compareTo("/") == 0) && (is_windows == 1 ) ){
	      return listDir();
	  }
	   
	  // The listing runs in a privileged block so that the applet's own permissions, not those of
	  // the calling script, govern file access.
	  File[] children = (File[]) AccessController.doPrivileged(new PrivilegedAction() {
	      public Object run() {
	          FileFilter fileFilter =	new FileFilter() {
	              public boolean accept(File file) {
	                  return file.isDirectory();
	                  }
	              };
	          File dir = new File(directory);
	          return dir.listFiles(fileFilter);
	          }
	      }
	  );
	  
	  // listFiles returns null when the path is not a directory or cannot be read.
	  if (children == null || children.length == 0) 
          return result;
          
      for (int i = 0; i < children.length; i++) {
          result=result+children[i].getName();
          // The separator goes only between names, so none trails the last one.
          if((children.length-1)>i) result=result+'*';
      }
      
	  return result;
  }
  
  
  /**
   * Joins the existing roots with '*'. A root named "/" marks the system as non-Windows and is
   * kept even when it is not writable. Any other root is kept only if it can be written.
   */
  public String listDirInit(){
	  String result= "";
	  
      ArrayList<String> rootNames = new ArrayList<String>();
      File[] list = File.listRoots();
      
    
      for (int i = 0; i < list.length; i++) {
          if(list[i].exists() ){
              if (list[i].toString().compareTo("/") == 0 ){
                  is_windows=0;
                  rootNames.add(list[i].toString()); 
              }
              else{
                  if(list[i].canWrite()){
                      rootNames.add(list[i].toString()); 
                  }
              }
          }
      }
      
      for(int i=0; i<rootNames.size(); i++){
          result=result+rootNames.get(i);
          if((rootNames.size()-1)>i) result=result+'*';
      }
      
	  return result;
  }
  
    
  public String listDir(){
      // Backslashes become forward slashes, so a root such as C:\ is returned as C:/.
      return sRoots.replace('\\','/');      
  }
    
  public void setProtocole(int iProtocole_){
    iProtocole = iProtocole_;
  }
  public int getProtocole(){
      return iProtocole;
  }
    
  public void setTimeMax(int iTimeMax_){
      iTimeMax = iTimeMax_;
  }
  public int getTimeMax(){
      return iTimeMax;
  }
    
  // The limit is given in kilobytes and stored in bytes.
  public void setSizeMax(long lSizeMax_){
        // The value arrives in kilobytes, so 512 is stored as 524288 bytes.
        lSizeMax = 1024*lSizeMax_;
  }
  public long getSizeMax(){
      return lSizeMax;
  }
    
  public void setMode(int iMode_){
        iMode= iMode_;
  }
  public int getMode(){
	return iMode;
  }

  public void setIPLog(String sIPLog_ ){
	sIPLog = sIPLog_;
  }
  public String getIPLog(){
	return sIPLog;
  }
  
  
  public void setSerialNum(String SerialNum_){
    sSerialNum=SerialNum_;
  }
  public String getSerialNumber(){
    return sSerialNum;
  }
  
  public void setProductName(String ProductName_){
	    sProductName=ProductName_;
  }
  public String getProductName(){
    return sProductName;
  }
  
  public void setDecimation(int iDecimation_){
      // Values below 1 behave like 1 in EthReceiver, because its counter reaches them at once.
      iDecimation = iDecimation_;
  }
  public int getDecimation(){
      return iDecimation;
  }
  
}
