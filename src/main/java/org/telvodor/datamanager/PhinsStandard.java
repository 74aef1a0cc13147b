/*
 * Turns comma-separated text sentences carrying heading, attitude, position and sensor data into
 * tab-separated log lines. GetHeader must run first: it stores the product name, picks the logged
 * column groups into logging_mask and writes the column titles. Decode is then fed one sentence at
 * a time; data sentences copy chosen values into per-field slots through do_line and mark them
 * fresh. A heading sentence closes the block, and do_final formats the slots into one line whose
 * columns follow enum order under the same mask filter as the header, so each value lines up under
 * its title.
 */
package org.telvodor.datamanager;

import java.util.Date;

public class PhinsStandard extends Decoder {
	/**
	 * Union of the group bits below that this product logs; set by SetLoggingMask and read by both
	 * column loops and by the ALGSTS branch of Decode.
	 */
	long logging_mask;
	/**
	 * One bit per group of columns; a field's mask may combine several bits, and it is logged only
	 * when every one of its bits is also in logging_mask.
	 */
	static final long TIME	                 = 	0x00000001;
	static final long HRP	                 = 	0x00000002;
	static final long POSITION               = 	0x00000004;
	static final long ALTITUDE               = 	0x00000008;
	static final long SPEED                  = 	0x00000010;
	static final long HEAVE                  = 	0x00000020;
	static final long STDDEV                 = 	0x00000040;
	static final long CURRENT                = 	0x00000080;
	static final long STATUS                 = 	0x00000100;
	static final long CALIBRATION            = 	0x00000200;
	static final long DVL			         = 	0x00000400;
	static final long EMLOG1                 = 	0x00000800;
	static final long EMLOG2                 = 	0x00001000;
	static final long GPS1                   = 	0x00002000;
	static final long GPS2                   = 	0x00004000;
	static final long GPSM                   = 	0x00008000;
	static final long LBL                    = 	0x00010000;
	static final long USBL                   = 	0x00020000;
	static final long DMI                    = 	0x00040000;
	static final long DEPTH                  = 	0x00080000;
	static final long ALG_ST3                = 	0x00100000;
	static final long BIAS                   = 	0x00200000;

	/**
	 * Every column the decoder can log, in output order: the header titles and each decoded line
	 * both walk values() in this order, and ordinal() indexes tab_sVal and tab_iValid.
	 */
	public enum fieldInfos {
		E_SYSTEM("System - HH:MM:SS.SSS",TIME),
		E_HEADING ("Heading (deg)",HRP),
		E_ROLL("Roll (deg)",HRP),
		E_PITCH("Pitch (deg)",HRP),
		E_HEADING_STD ("Heading std. dev. (deg)",STDDEV),
		E_ROLL_STD("Roll std. dev. (deg)",STDDEV),
		E_PITCH_STD ("Pitch std. dev. (deg)",STDDEV),
		E_NORTH_SPEED("North speed (m/s)",SPEED),
		E_EAST_SPEED ("East speed (m/s)",SPEED) ,
		E_VERT_SPEED("Vert. speed (m/s)",SPEED | ALTITUDE),
		E_NORM_SPEED("Speed norm (m/s)",SPEED),
		E_NORTH_SPEED_STD ("North speed std. dev. (m/s)",SPEED | STDDEV),
		E_EAST_SPEED_STD("East speed std. dev. (m/s)",SPEED | STDDEV),
		E_VERT_SPEED_STD("Vert. speed std. dev. (m/s)",SPEED | ALTITUDE |STDDEV),
		E_LATITUDE ("Latitude (deg)",POSITION),
		E_LONGITUDE ("Longitude (deg)",POSITION),
		E_ALTITUDE ("Altitude (m)", ALTITUDE),
		E_LATITUDE_STD ("Latitude std. dev. (m)",POSITION | STDDEV),
		E_LONGITUDE_STD ("Longitude std. dev. (m)",POSITION | STDDEV),
		E_ALTITUDE_STD ("Altitude std. dev. (m)", ALTITUDE | STDDEV),
		E_ZONE_I("Zone I",POSITION),
		E_ZONE_C("Zone C",POSITION),
		E_UTM_NORTH("UTM North (m)",POSITION),
		E_UTM_EAST("UTM East (m)",POSITION),
		E_UTM_ALTITUDE("UTM altitude  (m)",ALTITUDE),
		E_NORTH_CURRENT("North current (m/s)",CURRENT),
		E_EAST_CURRENT("East current (m/s)",CURRENT),
		E_NORTH_CURRENT_STD("North current std. dev. (m/s)",CURRENT | STDDEV),
		E_EAST_CURRENT_STD("East current std. dev. (m/s)",CURRENT | STDDEV),
		E_HEAVE("Heave (m)",HEAVE),
		E_SURGE("Surge (m)",HEAVE),
		E_SWAY("Sway (m)",HEAVE),
		E_HIGH_LEVEL_STATUS("High level status",STATUS),
		E_SYSTEM_STATUS_1("System status 1",STATUS),
		E_SYSTEM_STATUS_2("System status 2",STATUS),
		E_ALGO_STATUS_1("Algo status 1",STATUS),
		E_ALGO_STATUS_2("Algo status 2",STATUS),
		E_ALGO_STATUS_3("Algo status 3",ALG_ST3),
		E_SENSOR_STATUS_1("Sensor status 1",STATUS),
		E_SENSOR_STATUS_2("Sensor status 2",STATUS),
		E_GPS_LAT("GPS - Latitude (deg)",GPS1),
		E_GPS_LONG("GPS - Longitude (deg)", GPS1),
		E_GPS_ALT("GPS - Altitude (m)", GPS1),
		E_GPS_MODE("GPS - Mode",GPS1),
		E_GPS_TIME("GPS - Time",GPS1),
		E_GPS_LAT2("GPS2 - Latitude (deg)", GPS2),
		E_GPS_LONG2("GPS2 - Longitude (deg)", GPS2),
		E_GPS_ALT2("GPS2 - Altitude (m)", GPS2),
		E_GPS_MODE2("GPS2 - Mode",GPS2),
		E_GPS_TIME2("GPS2 - Time",GPS2),
		E_DVL_BOTTOM_SPEED_X("DVL - Bottom speedX (m/s)",DVL),
		E_DVL_BOTTOM_SPEED_Y("DVL - Bottom speedY (m/s)",DVL),
		E_DVL_BOTTOM_SPEED_Z("DVL - Bottom speedZ (m/s)",DVL),
		E_DVL_WATER_SPEED_X("DVL - Water speedX (m/s)",DVL),
		E_DVL_WATER_SPEED_Y("DVL - Water speedY (m/s)",DVL),
		E_DVL_WATER_SPEED_Z("DVL - Water speedZ (m/s)",DVL),
		E_DVL_SOUND_SPEED("DVL - Sound speed (m/s)",DVL),
		E_DVL_TIME("DVL - Time",DVL),
		E_SOUND_SPEED("Sound speed - Sound speed (m/s)",DVL),
		E_DEPTH("Depth - Depth (m)",DEPTH),
		E_DEPTH_TIME("Depth - Time",DEPTH),
		E_LOCH_SPEED("LochEM - Speed norm (m/s)",EMLOG1),
		E_LOCH_TIME("LochEM - Time",EMLOG1),
		E_USBL_ID("USBL - Beacon ID",USBL),
		E_USBL_CODE("USBL - TpCode",USBL),
		E_USBL_LAT("USBL - Latitude (deg)",USBL),
		E_USBL_LONG("USBL - Longitude (deg)",USBL),
		E_USBL_ALT("USBL - Altitude (m)",USBL),
		E_USBL_DELAY("USBL - Delay (s)",USBL),
		E_USBL_TIME("USBL - Time",USBL),
		E_LBL_ID("LBL - Beacon ID",LBL),
		E_LBL_LAT("LBL - Latitude (deg)",LBL),
		E_LBL_LONG("LBL - Longitude (deg)",LBL),
		E_LBL_ALT("LBL - Altitude (m)",LBL),
		E_LBL_RANGE("LBL - Range (m)",LBL),
		E_LBL_TIME("LBL - Time",LBL),
		E_MGPS_LAT("Manual GPS - Latitude (deg)",GPSM),
		E_MGPS_LONG("Manual GPS - Longitude (deg)",GPSM),
		E_MGPS_ALT("Manual GPS - Altitude (m)",GPSM),
		E_DMI_PULSE("DMI - (Pulses/s)", DMI),
		E_DMI_TIME("DMI - Time", DMI),
		E_CALIBRATION_HEAD("Calibration - Heading (deg)",CALIBRATION),
		E_CALIBRATION_PITCH("Calibration - Pitch (deg)",CALIBRATION),
		E_CALIBRATION_SCALE_F("Calibration - Scale factor (%)",CALIBRATION),
		E_CALIBRATION_CHECK_DIST("Calibration Check - Distance (m)",CALIBRATION),
		E_CALIBRATION_CHECK_VERR("Calibration Check - VError (m)",CALIBRATION),
		E_CALIBRATION_CHECK_HERR("Calibration Check - HError (m)",CALIBRATION),
		E_FOGX_BIAS("FOG X bias (mdeg/h)", BIAS),
		E_FOGY_BIAS("FOG Y bias (mdeg/h)", BIAS),
		E_FOGZ_BIAS("FOG Z bias (mdeg/h)", BIAS),
		E_ACCX_BIAS("ACC X bias (ug)", BIAS),
		E_ACCY_BIAS("ACC Y bias (ug)", BIAS),
		E_ACCZ_BIAS("ACC Z bias (ug)", BIAS);

		/**
		 * Column title written into the header line.
		 */
		String a_Name;
		/**
		 * Group bits that must all be enabled for this column, e.g. E_VERT_SPEED_STD needs SPEED,
		 * ALTITUDE and STDDEV together.
		 */
		long field_mask;
		fieldInfos(String name,long mask) {a_Name = name; field_mask = mask;}
	}

	public PhinsStandard()
	{
		// Passes one slot per enum constant, matching the ordinal indexing of tab_sVal and
		// tab_iValid used below.
		Init(fieldInfos.values().length);
	}

	/**
	 * Names are matched case-sensitively and exactly, except for the two MARINS variants that use
	 * contains; the branches are tried in order, so a plain "MARINS" takes its exact branch before
	 * the contains checks run.
	 */
	void SetLoggingMask(String sProductName)
	{
		// Groups every product gets; each branch below only adds bits to this base.
		logging_mask = TIME | HRP | POSITION | SPEED | STATUS | GPS1 | GPSM | BIAS;
		if (sProductName.compareTo("PHINS") == 0 || sProductName.compareTo("PHINS 6000") == 0)
		{
			logging_mask |=  ALTITUDE | HEAVE | STDDEV | CURRENT;
			logging_mask |=  CALIBRATION | DVL | EMLOG1 | EMLOG2 | GPS2 | LBL | USBL | DEPTH;
		}
		else if (sProductName.compareTo("ROVINS") == 0)
		{
			logging_mask |=  ALTITUDE | HEAVE | STDDEV | CURRENT;
			logging_mask |=  CALIBRATION | DVL | GPS2 | LBL | USBL | DEPTH;
		}
		else if (sProductName.compareTo("QUADRANS") == 0)
		{
			logging_mask |= HEAVE;
			logging_mask |= EMLOG1;
		}
		else if (sProductName.compareTo("HYDRINS") == 0)
		{
			logging_mask |= ALTITUDE | HEAVE | STDDEV;
			logging_mask |= GPS2;
		}
		else if (sProductName.compareTo("MARINS") == 0)
		{
			logging_mask |=  ALTITUDE | HEAVE | STDDEV | CURRENT;
			logging_mask |=  CALIBRATION | DVL | EMLOG1 | EMLOG2 | GPS2 | DEPTH;
		}
        else if (sProductName.contains("MARINS") && sProductName.contains("EXPORT"))
        {
            logging_mask |=  ALTITUDE | HEAVE | STDDEV | CURRENT;
            logging_mask |=  EMLOG1 | GPS2 | DEPTH;
        }
        else if (sProductName.contains("MARINS") && (sProductName.contains("BKB") || sProductName.contains("BK-B")))
        {
            logging_mask |=  ALTITUDE | HEAVE | STDDEV | CURRENT;
            logging_mask |=  EMLOG1 | EMLOG2 | GPS2 | DEPTH;
        }
		else if (sProductName.compareTo("AIRINS") == 0)
		{
			logging_mask |= ALTITUDE | STDDEV;
		}
		else if (sProductName.compareTo("LANDINS") == 0 || sProductName.compareTo("LANDINS_NG") == 0 ||
				 sProductName.compareTo("ATLANS") == 0 || sProductName.compareTo("ADVANS") == 0)
		{
			logging_mask |=  ALTITUDE | STDDEV | CALIBRATION | DMI | ALG_ST3;
		}
		else // unknown product: log every field
		{
			// The int literal widens to a long with all bits set, so every field mask passes the
			// filter and every column is logged.
			logging_mask = 0xFFFFFFFF;
		}
	}

	@Override
	public void GetHeader(String sSerialNum, String sProductName, int iDecimation)
	{
		// Sample period in milliseconds, 200 per decimation step, e.g. a decimation of 5 gives
		// "1000 ms".
		Integer iSamplePeriod = new Integer(200 * iDecimation);

		Date DateCourante = new Date();
		// Kept for do_final, which repeats the QUADRANS check per line.
		this.sProductName = sProductName;

		Header_Frame="";
		Header_Frame = Header_Frame.concat("Serial number " + sProductName + " :\t" + sSerialNum + "\r\n");
		Header_Frame = Header_Frame.concat("Created the   :\t" + Formatjour.format(DateCourante) + "\t\t");
		Header_Frame = Header_Frame.concat("Time :\t" + Formatheure.format(DateCourante) + "\r\n");
		Header_Frame = Header_Frame.concat("Sample period :\t" + iSamplePeriod.toString() + " ms" + "\r\n");
		// Must come before the column loop below, which filters on the mask this sets.
		SetLoggingMask(sProductName);
		// Title of the PC clock column that do_final writes first on each line.
		Header_Frame = Header_Frame.concat("Pc - HH:MM:SS.SSS\t");
		for(fieldInfos f:fieldInfos.values()) {
			long field_mask = f.field_mask;
   		    // QUADRANS lacks ALTITUDE, so E_VERT_SPEED (SPEED | ALTITUDE) would fail the filter;
   		    // this flag forces that one column in for that product.
   		    boolean bVertSpeedQuadrans = f.toString().equals("E_VERT_SPEED") && sProductName.compareTo("QUADRANS")==0;
		    field_mask &=  logging_mask;
			// Masking keeps only enabled bits, so equality means all of the field's bits are
			// enabled; e.g. STDDEV missing turns E_LATITUDE_STD's POSITION|STDDEV into POSITION
			// alone and skips it.
			if ((field_mask == f.field_mask) || bVertSpeedQuadrans)
			{
				Header_Frame = Header_Frame.concat(f.a_Name);
				Header_Frame = Header_Frame.concat("\t");
			}
		}
	}

	/**
	 * Returns 0 when a complete line is ready in Decoded_Frame and -1 otherwise; the
	 * five-character regionMatches calls compare only the first five characters of each tag, so
	 * "$HEHD" and "$HETH" decide the heading cases.
	 */
	@Override
	public int Decode(String s) {
		if (s.regionMatches(0, "$HEHDT,", 0, 5) && HETHS_Detected == false ){

			// The slot gets the heading held from the previous heading sentence, while this
			// sentence's value is kept for the next line, so each line's heading comes from the
			// sentence that opened its block.
			String sVal = a_headingNewValue;
			a_headingNewValue = s.substring(7, s.length() -3);
			do_line(sVal, 1, "0",fieldInfos.E_HEADING);
			return do_final();

		} else if (s.regionMatches(0, "$HEHDT,", 0, 5) && HETHS_Detected){

		// Once a HETHS sentence has been seen, HEHDT sentences are dropped, so only one heading
		// source closes blocks.
		return -1;

		} else if (s.regionMatches(0, "$HETHS,", 0, 5)){

			// Stays set for the life of this decoder, switching off the HEHDT branch above.
			HETHS_Detected = true;
			String sVal = a_headingNewValue;
			a_headingNewValue = s.substring(7, s.length() -3);
			do_line(sVal, 1, "0",fieldInfos.E_HEADING);
			return do_final();

		} else {
			// Assumes a seven-character tag at offset 7 followed by values from offset 14, and
			// drops the last three characters; lines shorter than 17 characters make substring
			// throw.
			String sVal = s.substring(14, s.length()-3);

			// Unknown tags fall through every branch and change nothing.
			if (s.regionMatches(7, "ATITUD,", 0, 5)) {
				do_line(sVal, 2, "0,1", fieldInfos.E_ROLL, fieldInfos.E_PITCH);
			} else if (s.regionMatches(7, "POSITI,", 0, 5)) {
				do_line(sVal, 3, "0,1,2", fieldInfos.E_LATITUDE, fieldInfos.E_LONGITUDE, fieldInfos.E_ALTITUDE);
			} else if (s.regionMatches(7, "SPEED_,", 0, 5)) {
				do_line(sVal, 3, "0,1,2", fieldInfos.E_EAST_SPEED, fieldInfos.E_NORTH_SPEED, fieldInfos.E_VERT_SPEED);
			} else if (s.regionMatches(7, "UTMWGS,", 0, 5)) {
				do_line(sVal, 5, "0,1,2,3,4", fieldInfos.E_ZONE_C, fieldInfos.E_ZONE_I, fieldInfos.E_UTM_EAST, fieldInfos.E_UTM_NORTH, fieldInfos.E_UTM_ALTITUDE);
			} else if (s.regionMatches(7, "HEAVE_,", 0, 5)) {
				do_line(sVal, 3, "0,1,2", fieldInfos.E_SURGE, fieldInfos.E_SWAY, fieldInfos.E_HEAVE);
			} else if (s.regionMatches(7, "STDHRP,", 0, 5)) {
				do_line(sVal, 3, "0,1,2", fieldInfos.E_HEADING_STD, fieldInfos.E_ROLL_STD, fieldInfos.E_PITCH_STD);
			} else if (s.regionMatches(7, "STDPOS,", 0, 5)) {
				do_line(sVal, 3, "0,1,2", fieldInfos.E_LATITUDE_STD, fieldInfos.E_LONGITUDE_STD, fieldInfos.E_ALTITUDE_STD);
			} else if (s.regionMatches(7, "STDSPD,", 0, 5)) {
				do_line(sVal, 3, "0,1,2", fieldInfos.E_NORTH_SPEED_STD, fieldInfos.E_EAST_SPEED_STD, fieldInfos.E_VERT_SPEED_STD);
			} else if (s.regionMatches(7, "TIME__,", 0, 5)) {
				do_line(sVal, 1, "0", fieldInfos.E_SYSTEM);
			} else if (s.regionMatches(7, "STATUS,", 0, 5)) {
				do_line(sVal, 2, "0,1", fieldInfos.E_SYSTEM_STATUS_1, fieldInfos.E_SYSTEM_STATUS_2);
			} else if (s.regionMatches(7, "ALGSTS,", 0, 5)) {
				// ALGSTS keeps a third value only when ALG_ST3 is logged; otherwise only the first
				// two status words are stored.
				do_line(sVal, (logging_mask & ALG_ST3) != 0 ? 3 : 2, "0,1,2", fieldInfos.E_ALGO_STATUS_1, fieldInfos.E_ALGO_STATUS_2, fieldInfos.E_ALGO_STATUS_3);
			} else if (s.regionMatches(7, "SORSTS,", 0, 5)) {
				do_line(sVal, 2, "0,1", fieldInfos.E_SENSOR_STATUS_1, fieldInfos.E_SENSOR_STATUS_2);
			} else if (s.regionMatches(7, "DDRECK,", 0, 5)) {
				// Values are taken from positions 3, 4 and 5; position 4 is stored as the scale
				// factor that do_final multiplies by 100.
				do_line(sVal, 3, "3,4,5", fieldInfos.E_CALIBRATION_HEAD, fieldInfos.E_CALIBRATION_SCALE_F, fieldInfos.E_CALIBRATION_PITCH);
			} else if (s.regionMatches(7, "ODRECK,", 0, 5)) {
				do_line(sVal, 3, "3,4,5", fieldInfos.E_CALIBRATION_HEAD, fieldInfos.E_CALIBRATION_SCALE_F, fieldInfos.E_CALIBRATION_PITCH);
			} else if (s.regionMatches(7, "HT_STS,", 0, 5)) {
				do_line(sVal, 1, "0", fieldInfos.E_HIGH_LEVEL_STATUS);
			} else if (s.regionMatches(7, "CALCHK,", 0, 5)) {
				do_line(sVal, 3, "0,1,2", fieldInfos.E_CALIBRATION_CHECK_DIST, fieldInfos.E_CALIBRATION_CHECK_VERR, fieldInfos.E_CALIBRATION_CHECK_HERR);
			} else if (s.regionMatches(7, "GPSIN_,", 0, 5)) {
				do_line(sVal, 5, "0,1,2,3,4", fieldInfos.E_GPS_LAT, fieldInfos.E_GPS_LONG, fieldInfos.E_GPS_ALT, fieldInfos.E_GPS_TIME, fieldInfos.E_GPS_MODE);
			} else if (s.regionMatches(7, "GP2IN_,", 0, 5)) {
				do_line(sVal, 5, "0,1,2,3,4", fieldInfos.E_GPS_LAT2, fieldInfos.E_GPS_LONG2, fieldInfos.E_GPS_ALT2, fieldInfos.E_GPS_TIME2, fieldInfos.E_GPS_MODE2);
			} else if (s.regionMatches(7, "LOGIN_,", 0, 5)) {
				// Position 3 is skipped; position 4 becomes the DVL time.
				do_line(sVal, 4, "0,1,2,4", fieldInfos.E_DVL_BOTTOM_SPEED_X, fieldInfos.E_DVL_BOTTOM_SPEED_Y, fieldInfos.E_DVL_BOTTOM_SPEED_Z, fieldInfos.E_DVL_TIME);
			} else if (s.regionMatches(7, "ODOIN_,", 0, 5)) {
				do_line(sVal, 2, "0,4", fieldInfos.E_DMI_PULSE, fieldInfos.E_DMI_TIME);
			} else if (s.regionMatches(7, "LOGWAT,", 0, 5)) {
				// LOGWAT and LMNIN_ both write the four current slots, so whichever arrives last
				// before the heading sentence supplies them.
				do_line(sVal, 7, "0,1,2,3,4,5,6", fieldInfos.E_DVL_WATER_SPEED_X, fieldInfos.E_DVL_WATER_SPEED_Y, fieldInfos.E_DVL_WATER_SPEED_Z,
								   fieldInfos.E_NORTH_CURRENT,fieldInfos.E_EAST_CURRENT,fieldInfos.E_NORTH_CURRENT_STD,fieldInfos.E_EAST_CURRENT_STD);
			} else if (s.regionMatches(7, "LOGDVL,", 0, 5)) {
				do_line(sVal, 3, "0,1,2", fieldInfos.E_DVL_SOUND_SPEED, fieldInfos.E_SOUND_SPEED, fieldInfos.E_DVL_TIME);
			} else if (s.regionMatches(7, "DEPIN_,", 0, 5)) {
				do_line(sVal, 2, "0,1", fieldInfos.E_DEPTH, fieldInfos.E_DEPTH_TIME);
			} else if (s.regionMatches(7, "LMNIN_,", 0, 5)) {
				do_line(sVal, 6, "0,1,2,3,4,5", fieldInfos.E_LOCH_SPEED, fieldInfos.E_NORTH_CURRENT, fieldInfos.E_EAST_CURRENT,
								   fieldInfos.E_NORTH_CURRENT_STD,fieldInfos.E_EAST_CURRENT_STD, fieldInfos.E_LOCH_TIME);
			} else if (s.regionMatches(7, "USBIN_,", 0, 5)) {
				do_line(sVal, 7, "0,1,2,3,4,5,6", fieldInfos.E_USBL_LAT, fieldInfos.E_USBL_LONG, fieldInfos.E_USBL_ALT,
								fieldInfos.E_USBL_DELAY, fieldInfos.E_USBL_TIME, fieldInfos.E_USBL_ID, fieldInfos.E_USBL_CODE);
			} else if (s.regionMatches(7, "LBLIN_,", 0, 5)) {
				do_line(sVal, 6, "0,1,2,3,4,5", fieldInfos.E_LBL_LAT, fieldInfos.E_LBL_LONG, fieldInfos.E_LBL_ALT,
								fieldInfos.E_LBL_ID, fieldInfos.E_LBL_RANGE, fieldInfos.E_LBL_TIME);
			} else if (s.regionMatches(7, "GPMIN_,", 0, 5)) {
				do_line(sVal, 3, "0,1,2", fieldInfos.E_MGPS_LAT, fieldInfos.E_MGPS_LONG, fieldInfos.E_MGPS_ALT);
			} else if (s.regionMatches(7, "FOGEST,", 0, 5)) {
				do_line(sVal, 3, "0,1,2", fieldInfos.E_FOGX_BIAS, fieldInfos.E_FOGY_BIAS, fieldInfos.E_FOGZ_BIAS);
			} else if (s.regionMatches(7, "ACCEST,", 0, 5)) {
				do_line(sVal, 3, "0,1,2", fieldInfos.E_ACCX_BIAS, fieldInfos.E_ACCY_BIAS, fieldInfos.E_ACCZ_BIAS);
			}
		}

		// Data sentences never produce a line by themselves; only the heading branches above do.
		return -1;
	}

	/**
	 * Copies value number siInLine[i] of s into the slot of vals[i] for i below iNbParam and marks
	 * it fresh; siInLine and vals must list at least iNbParam entries, and s must hold every
	 * listed position.
	 */
	private void do_line(String s, int iNbParam, String siInLine, fieldInfos ... vals) {

		String[] sTmp;
		String[] tab_siInLine = siInLine.split(",");
		// The split limit is the last listed index as text with the digit 2 appended, so "0,1,2"
		// gives 22 and "0" gives 2; it always exceeds the last index, keeping each listed value in
		// its own element.
		sTmp=s.split(",",Integer.parseInt(tab_siInLine[iNbParam-1]+2));


		for (int i=0; i<iNbParam; i++) {

			// Overwrites any earlier value for this field within the block; slots not listed keep
			// their old contents.
			tab_sVal[vals[i].ordinal()] = (sTmp[Integer.parseInt(tab_siInLine[i])]);
			tab_iValid[vals[i].ordinal()] = 1;
		}
	}

	/**
	 * Builds the line for the block just closed, returning 0 when Decoded_Frame was rebuilt and -1
	 * when the block is skipped.
	 */
	private int do_final() {

		int ret = -1;

		RepeaterBlockCount ++;
		// The first two calls only count, so the first two heading sentences yield no line; from
		// the third on every call builds one.
		if (RepeaterBlockCount > 2) {
			Date DateCourante = new Date();

			Decoded_Frame="";
			Decoded_Frame = Decoded_Frame.concat(Formatheure.format(DateCourante) + "\t");

			// Both speeds must hold parseable numbers here, as they are read whether or not they
			// were refreshed in this block.
			double speed_north=Double.parseDouble(tab_sVal[fieldInfos.E_NORTH_SPEED.ordinal()]);
			double speed_east=Double.parseDouble(tab_sVal[fieldInfos.E_EAST_SPEED.ordinal()]);
			// Horizontal speed norm rounded to three decimals, e.g. north 0.1234 and east 0.5 give
			// sqrt(0.26522756) ≈ 0.515002, then 515.002, rounded to 515, then 0.515.
			double speed_norm= speed_north*speed_north+speed_east*speed_east;
			speed_norm = Math.sqrt(speed_norm);
			speed_norm *=1000;
			speed_norm = Math.round(speed_norm);
			speed_norm /=1000;

			tab_sVal[fieldInfos.E_NORM_SPEED.ordinal()] = Double.toString(speed_norm);

			// Scaling only fresh values keeps an old, already converted factor from being
			// multiplied again, e.g. 0.0123 becomes 1.23 once and stays 1.23 on later lines.
			if (tab_iValid[fieldInfos.E_CALIBRATION_SCALE_F.ordinal()] == 1) {
				double dvl_scale_factor  = Double.parseDouble(tab_sVal[fieldInfos.E_CALIBRATION_SCALE_F.ordinal()]);
				dvl_scale_factor *= 100.;
				tab_sVal[fieldInfos.E_CALIBRATION_SCALE_F.ordinal()] = Double.toString(dvl_scale_factor);
			}

			// As with the scale factor, each time is reformatted only when fresh, so a value
			// already holding colons is not reformatted again.
			if (tab_iValid[fieldInfos.E_SYSTEM.ordinal()] == 1)
				tab_sVal[fieldInfos.E_SYSTEM.ordinal()] = parseTime(tab_sVal[fieldInfos.E_SYSTEM.ordinal()]);
			if (tab_iValid[fieldInfos.E_GPS_TIME.ordinal()] == 1)
				tab_sVal[fieldInfos.E_GPS_TIME.ordinal()] = parseTime(tab_sVal[fieldInfos.E_GPS_TIME.ordinal()]);
			if (tab_iValid[fieldInfos.E_GPS_TIME2.ordinal()] == 1)
				tab_sVal[fieldInfos.E_GPS_TIME2.ordinal()] = parseTime(tab_sVal[fieldInfos.E_GPS_TIME2.ordinal()]);
			if (tab_iValid[fieldInfos.E_DVL_TIME.ordinal()] == 1)
				tab_sVal[fieldInfos.E_DVL_TIME.ordinal()] = parseTime(tab_sVal[fieldInfos.E_DVL_TIME.ordinal()]);
			if (tab_iValid[fieldInfos.E_DEPTH_TIME.ordinal()] == 1)
				tab_sVal[fieldInfos.E_DEPTH_TIME.ordinal()] = parseTime(tab_sVal[fieldInfos.E_DEPTH_TIME.ordinal()]);
			if (tab_iValid[fieldInfos.E_LOCH_TIME.ordinal()] == 1)
				tab_sVal[fieldInfos.E_LOCH_TIME.ordinal()] = parseTime(tab_sVal[fieldInfos.E_LOCH_TIME.ordinal()]);
            if (tab_iValid[fieldInfos.E_USBL_TIME.ordinal()] == 1)
                tab_sVal[fieldInfos.E_USBL_TIME.ordinal()] = parseTime(tab_sVal[fieldInfos.E_USBL_TIME.ordinal()]);
            if (tab_iValid[fieldInfos.E_LBL_TIME.ordinal()] == 1)
                tab_sVal[fieldInfos.E_LBL_TIME.ordinal()] = parseTime(tab_sVal[fieldInfos.E_LBL_TIME.ordinal()]);
            if (tab_iValid[fieldInfos.E_DMI_TIME.ordinal()] == 1)
                tab_sVal[fieldInfos.E_DMI_TIME.ordinal()] = parseTime(tab_sVal[fieldInfos.E_DMI_TIME.ordinal()]);
			// Same filter and order as the header loop in GetHeader, so each value lands under its
			// title; both copies of the test have to change together.
			for (fieldInfos f:fieldInfos.values()) {
				long field_mask = f.field_mask;
				boolean bVertSpeedQuadrans = f.toString().equals("E_VERT_SPEED") && sProductName.compareTo("QUADRANS")==0;
				field_mask &=  logging_mask;
				if ((field_mask == f.field_mask) || bVertSpeedQuadrans)
				{
					// Fields not refreshed in this block still print their last stored value.
					Decoded_Frame = Decoded_Frame.concat(tab_sVal[f.ordinal()]);
					Decoded_Frame = Decoded_Frame.concat("\t");
				}
				// Clears the fresh flag of every field, logged or not, so the next block's
				// conversions see only its own updates.
				tab_iValid[f.ordinal()] = 0;
			}
			ret = 0;
		}
		return ret;
	}

	/**
	 * Inserts colons after the first two and four characters, e.g. "123456.789" becomes
	 * "12:34:56.789".
	 */
	private String parseTime(String sIn) {
		String sResult="";
		try {
			sResult = 	sIn.substring(0,2) + ":" +
					sIn.substring(2,4) + ":" +
					sIn.substring(4);
		}
		catch (IndexOutOfBoundsException e) {
			// Inputs shorter than four characters land here, and an empty string is returned in
			// their place.
			System.out.println(e);
		}
		return sResult;

	}

}
