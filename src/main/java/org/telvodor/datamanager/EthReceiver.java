/*
 * Thread that connects to a product, records its data into one or more files and reports events to
 * the hosting page. run opens a socket chosen by the manager's protocol, then repeats a pass per
 * file: pick a name, open a DataWriter, write the decoder's header, and copy lines, bytes or
 * datagrams until a time or size limit calls for a new file or recording ends. Events go to page
 * script through JSObject, or to standard output in test mode. iCreateNewFile is the stop flag
 * that the manager clears before calling exit. run updates the size counters, and a Swing timer
 * updates the time counters.
 */
package org.telvodor.datamanager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.Timer;

import netscape.javascript.JSObject;

public class EthReceiver extends Thread
{

  boolean TestMode = false;

  /**
   * Page window, fetched in run only outside test mode; every page call goes through it.
   */
  JSObject win;
  BufferedReader input;
  DataInputStream input_bin;
  ServerSocket ServerSocket = null;
  Socket ClientSocket = null;

  DatagramSocket UDPSocket = null;
  DatagramPacket UDPpaquet = null;

  MulticastSocket UDPMultiCastSocket = null;
  
  DataManager itsDtMngr;
  DataWriter itsDtWrtr;

  String productIP;
  int port;
  /**
   * Ticks every second from InitLogTime until exit stops it.
   */
  Timer xTimer = null;

  Decoder decoder;
  String filename;
  String filenamecurrent;
  /**
   * Number of the next file, starting at 1; it appears in the name only when a limit is set.
   */
  int ifileNum = 1;
  /**
   * Loop flag: 1 keeps recording; EthReceiver_Stop clears it, and so does run on end of input or
   * errors.
   */
  int iCreateNewFile = 1;

  /**
   * Byte counts for the current file and the whole session; for decoded text the frame length
   * counts, not the CRLF the writer adds.
   */
  long lCurrentLogSize = 0;
  long lTotalLogSize = 0;
  int iCurrentLogTime = 0;
  int iTotalLogTime = 0;
  
  /**
   * Decoded frames seen since the last one written.
   */
  int iDecimationCounter=0;
  
  EthReceiver(DataManager d_, String productIP_, String port_, String file_,
      boolean _TestMode)
  {
    itsDtMngr = d_;
    productIP = productIP_;
    // A port that is not a decimal number makes Integer.parseInt throw NumberFormatException, so
    // no receiver is built.
    port = Integer.parseInt(port_);
    TestMode = _TestMode;
    System.out.println("IP product : " + productIP + " ; " + productIP_ + " / "
        + port);
    InitFileName(file_);

    // The mode picks the decoder once: 0 OctansStandard, 1 PhinsStandard, anything else none.
    switch (itsDtMngr.getMode())
    {
    case 0:
      decoder = new OctansStandard();
      break;
    case 1:
      decoder = new PhinsStandard();
      break;
    default:
      decoder = null;
      break;
    }
  }

  /**
   * Only clears the loop flag; a read that is blocked keeps waiting until exit closes the socket
   * or a UDP receive times out.
   */
  public void EthReceiver_Stop()
  {
    iCreateNewFile = 0;
  }

  public void run()
  {
    int NewFileNeeded = 1;
    String temp = "";
    int iNbBytes = 0;
    // Buffer for raw mode; each read takes at most 10000 bytes.
    byte cbuf[] = new byte[10000];
    // Set once a disconnect or timeout has been reported, so the final datamanager_disconnected
    // call is skipped.
    boolean bEthConnectError = false;

    if (!TestMode) {
      win = JSObject.getWindow(itsDtMngr);
    }

    /* Init */
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {

        // Sockets are created with the applet's privileges. A failure is printed and leaves the
        // socket null, which the check after this block turns into error 2301.
        switch (itsDtMngr.getProtocole()) {
        case 0: // TCP client
          try {
            ClientSocket = new Socket(productIP, port);
          } catch (IOException e) {
            System.out.println(e);
            ClientSocket = null;
          }

          break;

        // Accepts connections in a loop and closes any whose remote address differs from the
        // product's, until the product itself connects.
        case 1: // TCP server, accepting only the product's address

          try {
            ServerSocket = new ServerSocket(port);
            ServerSocket.bind(null);
          } catch (IOException e) {
            System.out.println(e);
            // Stops here only when the server socket was never created.
            if (ServerSocket == null) break;
          }
          try {
            do {
              ClientSocket = ServerSocket.accept();
              if (ClientSocket.getInetAddress().equals(
                  InetAddress.getByName(productIP))) {
                break;
              }
              ClientSocket.close();
              ClientSocket = null;
            } while (true);
          } catch (IOException e) {
            System.out.println(e);
            ClientSocket = null;
          }
          break;

        // Types 2 and 3 share the same plain datagram socket on the port.
        case 2:
        case 3: // UDP / UDP broadcast
          try {
            UDPSocket = new DatagramSocket(port);
            UDPSocket.bind(null);
          } catch (Exception e) {
            System.out.println(e);
          }
          break;
          
         // Joins the group address set through setIPLog; exit leaves it again.
         case 4: // UDP multicast
          try {
            UDPMultiCastSocket = new MulticastSocket(port);    
            
            System.out.println(itsDtMngr.getIPLog());
            UDPMultiCastSocket.joinGroup(InetAddress.getByName(itsDtMngr.getIPLog()));
          } catch (IOException e) {
            System.out.println(e);
          }
          break;
        default:
          System.out.println("Connexion de Type inconnu "
              + itsDtMngr.getProtocole());
          break;
        }

        return null;
      }
    });

    // Error 2301 when no usable socket exists, such as after a refused TCP connection; the thread
    // ends without creating any file.
    if (ClientSocket == null && UDPSocket == null && UDPMultiCastSocket == null)
    {
      if (TestMode) {
        System.out.println("datamanager_error(2301)");
      } else {
        win.eval("datamanager_error(2301)");
      }
      itsDtMngr.threadEthReceiverStopped();
      return;
    }

    if (TestMode) {
      System.out.println("datamanager_connected");
    } else {
      win.call("datamanager_connected", (Object[]) null);
    }

    try
    {
      switch (itsDtMngr.getProtocole())
      {
      case 0:
      case 1:
        // Mode 2 reads the stream as raw bytes, the others line by line.
        if (itsDtMngr.getMode() != 2) {
          input = new BufferedReader(new InputStreamReader(ClientSocket
              .getInputStream()));
        } else {
          input_bin = new DataInputStream(ClientSocket.getInputStream());
        }
        break;

      case 2:
      case 3:
      case 4:       
        // Every datagram is received into this 2048-byte buffer; longer datagrams are cut to that
        // size.
        UDPpaquet = new DatagramPacket(new byte[2048], 2048);
        break;
      }

    } catch (IOException e) {
      System.out.println(e);
    }

    // Session totals and the one-second timer start once, before the first file.
    InitLogSize();
    InitLogTime();

    while (iCreateNewFile == 1)
    {

      // Each outer pass starts a new file under the current number, and the current size and time
      // restart at 0.
      UpdateFileName(ifileNum);
      NewFileNeeded = 0;
      InitCurrentLogSize();
      InitCurrentLogTime();

      itsDtWrtr = new DataWriter(GetCurrentFileName());

      int iOpenResult;

      // -1 gives error 2302 and -2 gives 2303; either one ends the thread.
      if ((iOpenResult = itsDtWrtr.FlowOpen()) < 0)
      {
        if (iOpenResult == -1) {
          if (TestMode) {
            System.out.println("datamanager_error(2302)");
          } else {
            win.eval("datamanager_error(2302)");
          }
        }
        if (iOpenResult == -2) {
          if (TestMode) {
            System.out.println("datamanager_error(2303)");
          } else {
            win.eval("datamanager_error(2303)");
          }
        }
        itsDtMngr.threadEthReceiverStopped();
        return;
      }

      // The header is written first in each file, built from the manager's serial number, product
      // name and decimation.
      if (decoder != null) {
        decoder.GetHeader(itsDtMngr.getSerialNumber(), itsDtMngr
            .getProductName(), itsDtMngr.getDecimation());
        itsDtWrtr.write(decoder.GetHeaderFrame());
      }

      do {
        try
        {
          // Protocols 2 and 3 wait at most 15 s for a datagram; a timeout goes to the
          // SocketTimeoutException handler below and ends the session with error 2304.
          if ((itsDtMngr.getProtocole() == 2)
              || (itsDtMngr.getProtocole() == 3))
          {
        	System.out.println("Reception UDP/UDP Broadcast");
            UDPSocket.setSoTimeout(15000);
            UDPSocket.receive(UDPpaquet);
            // An empty datagram ends recording after this pass.
            if (UDPpaquet.getLength() == 0) {
              iCreateNewFile = 0;
            }
            iNbBytes = 0;
            System.out.println("IP Paquet " + UDPpaquet.getAddress().toString());
            System.out.println("IP product : " + productIP);
            
            // Datagrams from any other sender are received but neither written nor counted.
            if (UDPpaquet.getAddress().equals(
                InetAddress.getByName(productIP)))
            {
              iNbBytes = UDPpaquet.getLength();
              itsDtWrtr.write(UDPpaquet.getData(), UDPpaquet.getLength());
            }
          } 
          else if (itsDtMngr.getProtocole() == 4)
          {
             System.out.println("Reception UDP Multicast");
        	 UDPMultiCastSocket.setSoTimeout(15000);
        	 UDPMultiCastSocket.receive(UDPpaquet);
             if (UDPpaquet.getLength() == 0) {
               iCreateNewFile = 0;
             }
             iNbBytes = 0;
             System.out.println("IP Paquet " + UDPpaquet.getAddress().toString());
             System.out.println("IP product : " + productIP);        	 
             if (UDPpaquet.getAddress().equals(
                 InetAddress.getByName(productIP)))
             {
               iNbBytes = UDPpaquet.getLength();
               itsDtWrtr.write(UDPpaquet.getData(), UDPpaquet.getLength());
             }        	  
          }
          else
          {
            // Text modes pass each line through the decoder; a null line means the peer closed the
            // stream.
            if (itsDtMngr.getMode() != 2) {
              try {
                temp = input.readLine();

                if (temp == null)
                {
                  iCreateNewFile = 0;
                  break;
                }
                
                iNbBytes = 0;
                // A line is written only when Decode returns 0 and the counter reaches the
                // decimation; with decimation 3, the third, sixth and ninth decoded frames are
                // written.
                if( decoder.Decode(temp) == 0)
                {
                    iDecimationCounter++; 
                    if( iDecimationCounter >= itsDtMngr.getDecimation() ){
                        iDecimationCounter=0;
                        itsDtWrtr.write(decoder.GetDecodedFrame());
                        iNbBytes=decoder.GetDecodedFrame().length();
                    }
                }

              } catch (IOException e) {
                if (TestMode) {
                  System.out.println("datamanager_disconnected");
                } else {
                  win.call("datamanager_disconnected", (Object[]) null);
                }
                bEthConnectError = true;
                iCreateNewFile = 0;
                break;
              }
              
            } else {
              try {
                // Raw mode writes whatever the read returned; -1 marks the end of the stream.
                iNbBytes = input_bin.read(cbuf);
                if (iNbBytes == -1) {
                  iCreateNewFile = 0;
                  break;
                }
                itsDtWrtr.write(cbuf, iNbBytes);
              } catch (IOException e) {
                if (TestMode) {
                  System.out.println("datamanager_disconnected");
                } else {
                  win.call("datamanager_disconnected", (Object[]) null);
                }
                bEthConnectError = true;
                iCreateNewFile = 0;
                break;
              }
            }
          }
        } 
        catch(SocketTimeoutException ste)
        {
            if (TestMode) {
                System.out.println("datamanager_error(2304)");
            } else {
                win.eval("datamanager_error(2304)");
            }
            bEthConnectError = true;
            System.out.println("In EthReceiver.java line 462 - Error type:"+ste);
            iCreateNewFile = 0;
            break;
        }
	catch(IOException e)
        {
          // Other IO errors end recording without a page error; the final disconnected call still
          // runs.
          System.out.println(e);
          iCreateNewFile = 0;
          break;
        }
        // Counted after each pass, so the limit check below includes the bytes just written.
        UpdateLogSize(iNbBytes);
        // Past a limit, the inner loop is left with NewFileNeeded set; the outer loop then closes
        // this file and, while the flag is still 1, opens the next number.
        if (CreateNewFile()) {
          NewFileNeeded = 1;
          break;
        }
      } while (iCreateNewFile != 0);

      // Only a rollover closes the writer here; after a stop or an error it stays open until the
      // outer loop ends.
      if (NewFileNeeded == 1) {
        itsDtWrtr.FlowClose();
        itsDtWrtr = null;
      }

      ifileNum++;
    }

    if (itsDtWrtr != null) {
      itsDtWrtr.FlowClose();
      itsDtWrtr = null;
    }

    // Reports a normal end, such as end of stream, an empty datagram or a stop request, only when
    // no disconnect or timeout was reported before.
    if( ! bEthConnectError )
    {
        if (TestMode) {
          System.out.println("datamanager_disconnected");
        } else {
          win.call("datamanager_disconnected", (Object[]) null);
        }
    }
    itsDtMngr.threadEthReceiverStopped();
    return;
  }

  /**
   * Closes each resource that exists, each in its own try so that one failure does not stop the
   * rest; closing a socket also makes a blocked read in run fail, which ends the loop.
   */
  public void exit()
  {
    if (ClientSocket != null) {
       try {
         ClientSocket.close();
       } catch (Exception e) {
         System.out.println(e);
       }
    }

    if (ServerSocket != null) {
       try {
         ServerSocket.close();
       } catch (Exception e) {
         System.out.println(e);
       }
    }

    if (UDPSocket != null) {
      try {
        UDPSocket.close();
      } catch (Exception e) {
        System.out.println(e);
      }
    }
    
    if (UDPMultiCastSocket != null) {
        try {
          UDPMultiCastSocket.leaveGroup(InetAddress.getByName(itsDtMngr.getIPLog()));
          UDPMultiCastSocket.close();
        } catch (Exception e) {
          System.out.println(e);
        }
     }
    
    if (itsDtWrtr != null) {
      itsDtWrtr.FlowClose();
    }

    if (xTimer != null) {
      xTimer.stop();
    }
  }

  /**
   * Tells whether another log file is needed because the current one has
   * exceeded the configured time or size limit.
   */
  private boolean CreateNewFile()
  {
    // The comparison is strict: with a 60 s limit the file rolls over at 61 s, and the check runs
    // only after a read returns.
    if (itsDtMngr.getTimeMax() > 0) {
      if (GetCurrentLogTime() > itsDtMngr.getTimeMax())
        return true;
    }
    // The limit is in bytes, so 1 kilobyte gives 1024, and the file rolls over once more than 1024
    // bytes were counted.
    if (itsDtMngr.getSizeMax() > 0) {
      if (GetCurrentLogSize() > itsDtMngr.getSizeMax())
        return true;
    }
    return false;
  }

  private void InitFileName(String filename)
  {
    this.filename = filename;
  }

  /**
   * Without limits the name is kept as given. Otherwise the number goes before every ".log", or
   * failing that every ".txt", so data.log with 3 becomes data_3.log. Any other name gets "_3" at
   * the end.
   */
  private void UpdateFileName(int filenumber)
  {
    if (itsDtMngr.getSizeMax() == 0 && itsDtMngr.getTimeMax() == 0) {
      filenamecurrent = filename;
    } else {
      if (filename.contains(".log")) {
        filenamecurrent = filename.replace(".log", "_" + filenumber + ".log");
      }
      else if (filename.contains(".txt")) {
        filenamecurrent = filename.replace(".txt", "_" + filenumber + ".txt");
      }
      else {
        filenamecurrent = filename + "_" + filenumber;
      }
    }
  }

  public String GetCurrentFileName()
  {
    return filenamecurrent;
  }

  public int GetFileNumber()
  {
    // Always 1 without limits, matching the single unnumbered file.
    return (itsDtMngr.getSizeMax() == 0 && itsDtMngr.getTimeMax() == 0) ? 1
        : ifileNum;
  }

  private void UpdateLogSize(long Length)
  {
    lCurrentLogSize += Length;
    lTotalLogSize += Length;
  }

  private void InitLogSize()
  {
    lCurrentLogSize = 0;
    lTotalLogSize = 0;
  }

  private void InitCurrentLogSize()
  {
    lCurrentLogSize = 0;
  }

  public long GetCurrentLogSize()
  {
    return lCurrentLogSize;
  }

  public long GetCurrentLogSizeinko()
  {
    // Integer division truncates, so 2047 bytes give 1.
    return lCurrentLogSize / 1024;
  }

  public long GetTotalLogSize()
  {
    return lTotalLogSize;
  }

  public long GetTotalLogSizeinko()
  {
    return lTotalLogSize / 1024;
  }
  
  private void UpdateLogTime(int Time)
  {
    iCurrentLogTime += Time;
    iTotalLogTime += Time;
  }
  
  private void InitLogTime()
  {
    iCurrentLogTime = 0;
    iTotalLogTime = 0;
    
    // The Swing timer fires on the event dispatch thread every 1000 ms and adds one second to both
    // counts, whether or not any data arrives.
    xTimer = new Timer( 1000 , new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        UpdateLogTime(1);
      }
    });
    xTimer.start();
  }  

  private void InitCurrentLogTime()
  {
    iCurrentLogTime = 0;
  }
  
  public int GetCurrentLogTime()
  {
    return iCurrentLogTime;
  }
  
  public int GetTotalLogTime()
  {
    return iTotalLogTime;
  }  
}
