/*
 * Appends to one log file that must not exist beforehand. FlowOpen creates the file and its
 * channel, write adds text lines or byte ranges, and FlowClose releases both. Each write runs in a
 * privileged block and holds an exclusive lock on the channel while it writes. Writes made before
 * a successful open or after a close do nothing. IO errors are printed and swallowed, so callers
 * never learn that a write failed.
 */
package org.telvodor.datamanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class DataWriter 
{
  String file;
  FileOutputStream out = null;
  File outFile = null;
  Decoder decoder=null;
  FileChannel channel = null;
  int mode;
  
  DataWriter( String file_ )
  {
    file = file_;
  }  
  
  /**
   * Encodes the text with the platform's default charset and adds CRLF, so each call yields one
   * line.
   */
  public synchronized void write(String s)
  {
    if(out==null) return;
 
    AccessController.doPrivileged(new PrivilegedAction() {
    public Object run()
      {
        try
        {
          // Try to acquire an exclusive FileLock.
          FileLock lock = channel.lock();
          
          out.write(s.getBytes());
          out.write("\r\n".getBytes());
          
          // Release the FileLock.
          lock.release();
        }
        catch(IOException e)
        {
          System.out.println(e);
        }
      return null;
      }
      });
  }
  
  /**
   * Writes the first size bytes of s, where size is a datagram length or the count a stream read
   * returned.
   */
  public synchronized void write(byte[] s, final int size)
  {
    if(out==null) return;
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run()
        {
          try
          {
            // Try to acquire an exclusive FileLock.
            FileLock lock = channel.lock();
          
            out.write(s, 0,size);
          
            // Release the FileLock.
            lock.release();
          }
          catch(IOException e)
          {
            System.out.println(e);
          }
        return null;
        }
        });
  } 
  
  /**
   * Returns 0 on success, -2 when the file already exists so that an earlier log is never
   * overwritten, and -1 when the stream cannot be created; the receiver reports -1 and -2 as
   * different page errors.
   */
  public int FlowOpen()
  {
    Integer itmp = (Integer) AccessController.doPrivileged(new PrivilegedAction()
    {  
      public Object run()
      {
        try
        {
            outFile = new File(file);
            if (outFile.exists()) { return new Integer(-2); }
            out = new FileOutputStream(outFile);
            channel = out.getChannel();        
        }
        catch( IOException e)
        {
            System.out.println("Header : " + e);
            // Leaving out null after a failure makes later writes return at once.
            out = null;
            return new Integer(-1);
        }
        return new Integer(0);
      }
    });
    return itmp.intValue();
  }
  
  /**
   * Closes the channel, then the stream, and clears both, so a second call does nothing and later
   * writes are ignored.
   */
  public synchronized void FlowClose()
  {
    try 
    {
      if(channel!=null) channel.close();
      if(out!=null) out.close();
      out = null;
      channel = null;
    } 
    catch(IOException e) {
        System.out.println(e);
    }
  }
}
