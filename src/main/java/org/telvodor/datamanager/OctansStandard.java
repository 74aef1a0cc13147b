/*
 * Decodes comma-separated text sentences, one per Decode call, into numbered value slots inherited
 * from Decoder, and joins chosen slots into a tab-separated row. Each sentence type is matched by
 * its first seven characters, and do_line copies listed fields of the sentence body into listed
 * slots, flagging each slot valid. Only heading sentences call do_final, which converts signs,
 * latitude and time, then emits the row in tab_header order. GetHeader writes column titles in
 * that same order.
 */
package org.telvodor.datamanager;

import java.util.Date;

public class OctansStandard extends Decoder {

	/**
	 * Each row pairs a slot index with its column title; GetHeader and do_final both walk this
	 * table in order, so reordering rows reorders columns in both.
	 */
	Object tab_header[][] = {
			{new Integer(15),"Octans4 - HH:MM:SS.SSS"},
			{new Integer(0),"Heading (deg)"},
			{new Integer(3),"Roll (deg)"},
			{new Integer(1),"Pitch (deg)"},
			{new Integer(5),"Heave (m)"},
			{new Integer(6),"Surge (m)"},
			{new Integer(7),"Sway (m)"},
			{new Integer(11),"Latitude (deg)"},
			{new Integer(13),"Speed (knots)"},
			{new Integer(14),"User Status"},
			{new Integer(28),"High level Status"},
			{new Integer(22),"System Status 1"},
			{new Integer(23),"System Status 2"},
			{new Integer(24),"Algorithm Status 1"},
			{new Integer(25),"Algorithm Status 2"},
			{new Integer(26),"Sensor Status 1"},
			{new Integer(27),"Sensor Status 2"}		};
	public OctansStandard()
	{
		// Slots written below run from 0 to 28, which is 29 slots.
		Init(29);
	}

	/******************************************/
	/* GetHeader : Fill with header to display*/
	/****************************************/
	@Override
	public void GetHeader(String sSerialNum,String sProductName,int iDecimation) {

		Date DateCourante = new Date();
		// The period is 200 ms per decimation step, so a decimation of 5 gives 1000 ms.
		Integer iSamplePeriod = (200*iDecimation);

		Header_Frame = "";
		Header_Frame = Header_Frame.concat("Serial number "+ sProductName + " :\t" + sSerialNum +"\r\n");
		Header_Frame = Header_Frame.concat("Created the   :\t" + Formatjour.format(DateCourante) + "\t\t" + "Time :" + "\t" + Formatheure.format(DateCourante)+"\r\n");
		Header_Frame = Header_Frame.concat("Sample period :\t"+ iSamplePeriod.toString() + "ms"+"\r\n");
		// The PC time column comes first to match the timestamp do_final writes before the slot
		// values.
		Header_Frame = Header_Frame.concat("Pc - HH:MM:SS.SSS" +"\t");


		for(int i=0 ; i<tab_header.length ; i++)
		{
			Header_Frame = Header_Frame.concat((String)tab_header[i][1]);
			if (i!=(tab_header.length-1))
			{	
				Header_Frame = Header_Frame.concat("\t");
			}

		}
	}
	/*********************************************************/
	/* Decodeur : 	decoding the string							*/
	/*				& return 0 if everything is ok			*/
	/*******************************************************/
	@Override
	public int Decode(String sRead)	{

		/* Initialize the string */
		String sVal = sRead.substring(7,sRead.length()-3);

		/**************************************************************************************/
		/* 		Octans Standard provided :												      */
		/*		 2 times $HEHDT													  		      */	   
		/*		 or 1 time $HEHDT	and 1 time 	$HETHS                                    */
		/*		 We Need to know which syntax is provided first !!!                          */
		/*		 The previously stored heading is decoded, the new one is kept for later      */
		/************************************************************************************ */		
		if ((!HETHS_Detected) && (sRead.regionMatches(0,"$HEHDT,",0,7)) )	
		{
			// The heading written now is the one kept from the previous heading sentence. For
			// example, "$HEHDT,123.4,T*2C" is stored as "123.4,T" and its field 0 reaches slot 0
			// on the next heading call.
			sVal =  a_headingNewValue;
			a_headingNewValue =  sRead.substring(7,sRead.length()-3);
			do_line(sVal,1,"0","0");
			return do_final();
		} 	
		else
			if (sRead.regionMatches(0,"$HETHS,",0,7))
			{
				// Once this flag is set, later $HEHDT sentences match no branch and return -1.
				HETHS_Detected=true;
				sVal =  a_headingNewValue;
				a_headingNewValue =  sRead.substring(7,sRead.length()-3);
				do_line(sVal,1,"0","0");
				return do_final();			
			}	
			else
				if (sRead.regionMatches(0,"$PHTRO,",0,7))
				{
					// Fields 0 to 3 go to slots 1 to 4, so the letters do_final checks for sign
					// land in slots 2 and 4.
					do_line(sVal,4,"0,1,2,3","1,2,3,4");
				} else 
					if (sRead.regionMatches(0,"$PHLIN,",0,7))
					{
						do_line(sVal,3,"0,1,2","6,7,5");
					} else
						if (sRead.regionMatches(0,"$PHSPD,",0,7))
						{
							do_line(sVal,3,"0,1,2","8,9,10");
						} else
							if (sRead.regionMatches(0,"$PHCMP,",0,7))
							{
								do_line(sVal,3,"0,1,2","11,12,13");
							}	else
								if (sRead.regionMatches(0,"$PHINF,",0,7))
								{
									do_line(sVal,1,"0","14");
								}	else
									if (sRead.regionMatches(0,"$TIME_,",0,7))
									{
										do_line(sVal,1,"0","15");
									}	else
										if (sRead.regionMatches(0,"$PHZDA,",0,7))
										{
											do_line(sVal,6,"0,1,2,3,4,5","16,17,18,19,20,21");
										}	else
											if (sRead.regionMatches(0,"$STSYS,",0,7))
											{
												do_line(sVal,2,"0,1","22,23");
											}	else
												if (sRead.regionMatches(0,"$STALG,",0,7))
												{
													do_line(sVal,2,"0,1","24,25");
												}	else
													if (sRead.regionMatches(0,"$STSOR,",0,7))
													{
														do_line(sVal,2,"0,1","26,27");
													}	else
														if (sRead.regionMatches(0,"$ST_HL,",0,7))
														{
															do_line(sVal,1,"0","28");
														}

		// Non-heading sentences only fill slots, and unknown tags change nothing.
		return -1;
	}
	/****************************************************************/
	/* do_line : parse the vector pass as parameter and fill		*/
	/* tab_sVal															*/ 
	/****************************************************************/
	private  void do_line(String s,int iNbParam, String siInLine, String siInVal)
	{
		String[] tab_siInLine = siInLine.split(",");
		String[] tab_siInVal = siInVal.split(","); 
		String[] sTmp = s.split(",",Integer.parseInt(tab_siInLine[iNbParam-1]+2));
		for(int i=0; i<(iNbParam);i++){
			// For "0,1,2" to "6,7,5", field 0 goes to slot 6, field 1 to slot 7 and field 2 to
			// slot 5.
			tab_sVal[Integer.parseInt(tab_siInVal[i])] = sTmp[Integer.parseInt(tab_siInLine[i])];
			tab_iValid[Integer.parseInt(tab_siInVal[i])]=1;		}
	}

	/*******************************************************************/
	/* do_final : at the end of decoding											*/
	/*******************************************************************/
	private int do_final()
	{
		int ret=-1;

		// Calls that leave the count at five or below return -1 without building a row.
		RepeaterBlockCount++;
		if (RepeaterBlockCount>5)		{
			Date DateCourante = new Date();
			Decoded_Frame="";
			Decoded_Frame = Decoded_Frame.concat(Formatheure.format(DateCourante)+"\t");

			/* Conversion */
			if (tab_iValid[1]==1 && tab_sVal[2].startsWith("M")) tab_sVal[1] = Float.toString(-Float.parseFloat(tab_sVal[1]));
			// An M in slot 2 negates slot 1, and a B in slot 4 negates slot 3. The signed value
			// overwrites the stored text, so values are converted only when received since the last frame.
			if (tab_iValid[3]==1 && tab_sVal[4].startsWith("B")) tab_sVal[3] =  Float.toString(-Float.parseFloat(tab_sVal[3]));

			/* Latitude */
			if (tab_iValid[11]==1) {
				int iLatitude = Integer.parseInt(tab_sVal[11].substring(0,2));
				float fLatitude = Float.parseFloat(tab_sVal[11].substring(2));
				// "4807.038" gives 48 + 7.038/60 = 48.1173 degrees, negated when slot 12 starts
				// with S.
				fLatitude=(float) (iLatitude+fLatitude/60.0);
				if (tab_sVal[12].startsWith("S")) fLatitude = -fLatitude;
				tab_sVal[11] = Float.toString(fLatitude);
			}

			/*HH:MM:SS.SSS*/
			if (tab_iValid[15]==1) tab_sVal[15] = tab_sVal[15].substring(0,2)+":"+tab_sVal[15].substring(2,4)+":"+tab_sVal[15].substring(4);

			// Slot 15 was just reformatted, e.g. "123456.789" to "12:34:56.789"; header slots are
			// then appended in order with no tab after the last.
			for(int i=0 ; i<tab_header.length ; i++)
			{
				Decoded_Frame = Decoded_Frame.concat(tab_sVal[((Integer) tab_header[i][0]).intValue()]);
				// Only slots listed in tab_header are cleared here; slots such as 2, 4 and 12 keep
				// their flags.
				tab_iValid[((Integer) tab_header[i][0]).intValue()] = 0;
				if (i!=(tab_header.length-1))
				{	
					Decoded_Frame = Decoded_Frame.concat("\t");
				}

			}
			ret=0;
		}

		return ret;
	}
}
