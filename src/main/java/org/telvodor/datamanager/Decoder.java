/*
 * Base for frame decoders. It holds per-field value and validity tables, the last decoded frame,
 * the header frame and the date formats. Its default Decode and GetHeader produce nothing. Init
 * must run first, since it sets the product name and frames that isMarins and the getters read.
 * EthReceiver calls GetHeader and GetHeaderFrame for each new file, and Decode and GetDecodedFrame
 * for each received text line.
 */
package org.telvodor.datamanager;

import java.text.SimpleDateFormat;

public abstract class Decoder 
{
  
  /**
   * _size must not exceed MAX_SIZE, the length of both tables.
   */
  public void Init(int _size){
    size = _size;
    for(int i=0; i<size; i++){
      tab_sVal[i] = "0";
      tab_iValid[i] = 0;
    }
    RepeaterBlockCount = 0;
    Decoded_Frame = new String("");
    Header_Frame = new String("");
    Formatheure = new SimpleDateFormat("HH:mm:ss.SSS");
    Formatjour = new SimpleDateFormat("dd/MM/yyyy");
    sProductName = new String("");
    a_headingNewValue = new String("");
  }
  
  /**
   * Returning 0 tells EthReceiver a frame is ready to write; here that frame is empty.
   */
  public int Decode( String coded_Frame )
  {
    Decoded_Frame="";
    return 0;
  } 

  public String GetDecodedFrame(){
    return Decoded_Frame;
  }

  public void GetHeader( String sSerialNum, String sProductName, int iDecimation ){
  }

  public String GetHeaderFrame(){
    return Header_Frame;
  }
  
  int RepeaterBlockCount=0;
  SimpleDateFormat Formatheure ; 
  SimpleDateFormat Formatjour;
  int size;
  boolean HETHS_Detected=false;
  String[] tab_sVal = new String[MAX_SIZE];
  int[] tab_iValid = new int[MAX_SIZE];
  String Decoded_Frame;
  String Header_Frame;
  String sProductName;
  String a_headingNewValue;
  
  private static final int MAX_SIZE = 100;
  
  /**
   * True for any product name other than the four listed; the match is exact and case-sensitive.
   */
  protected boolean isMarins()
  {	
	  if (sProductName.compareTo("AIRINS")==0 ||
		  sProductName.compareTo("QUADRANS LANDAIR")==0 ||
		  sProductName.compareTo("LANDINS")==0 ||
                  sProductName.compareTo("LANDINS_NG")==0)
		  return false;
	  else
		  return true;
  }
}
