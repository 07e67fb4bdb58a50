package unnamed;

import com.veldetra.KaraokeRecord;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class Lyrics {

	private static final byte LYRIC_RESOURCE_SUCCESS_RET_VAL = 0;
	private static final byte LYRIC_RESOURCE_MEM_ERROR_RET_VAL = 1;
	private static final byte LYRIC_RESOURCE_READ_ERROR_RET_VAL = 2;

	private static final int STATE_READING_DELTA = 0;
	private static final int STATE_READING_STATUS = 1;

	public int state = 0;
	public int runningStatus = 0;
	public int pendingData = -1;
	public boolean endOfTrack = false;
	public long varLengthValue = 0;
	public long currentTime = 0;
	public long tickDelta = 0;
	public int division = 0;
	public int tempo = 0;
	public boolean finished = false;
	public long[] lyricTimes;
	public String[] lyricTexts;
	public int lyricCount = 0;
	private int tempoIndex;
	private int tempoList[];
	private long tempoSegmentTicks[];
	public String title = "Untitled"; 
	public InputStream input;
	private static char carriageReturn = '\r';
	private static char lineFeed    = '\n';

	/** 
     * Byte read from the MIDI file.
     */
	public int lastByte;
	public int tempoCount;

	/**
	 * Display characters, at the same index as the byte they replace in sourceChars.
	 */
	public short mappedChars[] = {
			(short)0xE5, (short)0xF0, (short)0x44,
			0x81, 0x82, 0x83, 0x84, 0x85,
			0x86, 0x87, 0x88, 0x89, 0x8a,
			0x8b, 0x8c, 0x8d, 0x8e, 0x8f,
			0x90, 0x91, 0x92, 0x93, 0x94,
			(short)0x95, (short)0x96, (short)0x97, (short)0x98, (short)0x99,
			(short)0x9a, (short)0x9b, (short)0x9c, (short)0x9d, (short)0x9e,
			(short)0x9f, (short)0xa0, (short)0xa1, (short)0xa2, (short)0xa3,
			(short)0xa4, (short)0xa5, (short)0xa6, (short)0xa7, (short)0xa8,
			(short)0xa9, (short)0xaa, (short)0xab, (short)0xac, (short)0xad,
			(short)0xae, (short)0xaf,
			(short)0xe0, (short)0xe1, (short)0xe2, (short)0xe3, (short)0xe4,
			0x7e,
			(short)0xe6, (short)0xe7, (short)0xe8, (short)0xe9, (short)0xea,
			(short)0xeb, (short)0xec, (short)0xed, (short)0xee, (short)0xef,
			0x7f, 0x80 };

	/**
	 * Lyric byte values that are replaced by the entry of mappedChars at the same index.
	 */
	public short sourceChars[] = {
			(short)0xAD, (short)0xAE, (short)0xA7, (short)0xB7, (short)0xB9,
			(short)0xA9, (short)0xCA, (short)0xC7, (short)0xC8, (short)0xC9,
			(short)0xCB, (short)0xA8, (short)0xBE, (short)0xBB, (short)0xBC,
			(short)0xBD, (short)0xC6, (short)0xD0, (short)0xCC, (short)0xCE,
			(short)0xCF, (short)0xD1, (short)0xAA, (short)0xD5, (short)0xD2,
			(short)0xD3, (short)0xD4, (short)0xD6, (short)0xDD, (short)0xD7,
			(short)0xD8, (short)0xDC, (short)0xDE, (short)0xE3, (short)0xDF,
			(short)0xE1, (short)0xE2, (short)0xE4, (short)0xAB, (short)0xE8,
			(short)0xE5, (short)0xE6, (short)0xE7, (short)0xE9, (short)0xAC,
			(short)0xED, (short)0xEA, (short)0xEB, (short)0xEC, (short)0xEE,
			(short)0xF3, (short)0xEF, (short)0xF1, (short)0xF2, (short)0xF4,
			(short)0xB8, (short)0xF8, (short)0xF5, (short)0xF6, (short)0xF7,
			(short)0xF9, (short)0xFD, (short)0xFA, (short)0xFB, (short)0xFC,
			(short)0xFE, (short)0xB5, (short)0xB6,
	};

	/**
	 * The constructor.
	 */
	public Lyrics() {
	}

	static final int BUFFER_SIZE=1000;

	/**
	 * Open the specified file. Return LYRIC_RESOURCE_SUCCESS_RET_VAL if file was opened 
	 * successfully. Return LYRIC_RESOURCE_MEM_ERROR_RET_VAL if we could not allocate
	 * an array for holding the lyric times and texts. Return
	 * LYRIC_RESOURCE_READ_ERROR_RET_VAL if we could not open the specified
	 * resource.
	 *
	 * @param resourcePath the path of the MIDI content to open
	 * @return LYRIC_RESOURCE_SUCCESS_RET_VAL, LYRIC_RESOURCE_MEM_ERROR_RET_VAL, or
	 * LYRIC_RESOURCE_READ_ERROR_RET_VAL
	 */
	public final byte open (String resourcePath) {
		// Initialize all variables

		lyricTimes = new long [BUFFER_SIZE];
		// There is room for 1000 lyric entries and 200 tempo changes. Every open replaces these
		// arrays.
		lyricTexts = new String [BUFFER_SIZE];
		tempoList = new int [BUFFER_SIZE/5];
		tempoSegmentTicks = new long [BUFFER_SIZE/5];
		lyricCount = 0;
		currentTime = 0;
		tempoIndex = 0;
		state = STATE_READING_DELTA;
		tempoCount = 0;
		endOfTrack = false;
		finished = false;
		title = "Untitled";
		try {
			// Any stream from an earlier open is closed first.
			if (input != null) { 
				input.close(); 
			}
		} catch (IOException ioe) {}
		try {
			// A leading "/" loads a JAR resource. Any other path is read through
			// KaraokeRecord.readLastRecord.
			if(resourcePath.startsWith("/")) {
				input = this.getClass().getResourceAsStream(resourcePath);
				// In case of failure, return LYRIC_RESOURCE_READ_ERROR_RET_VAL
				if (input == null) { 
					return LYRIC_RESOURCE_READ_ERROR_RET_VAL;
				}
			}else{
				try{
					input = new ByteArrayInputStream(KaraokeRecord.readLastRecord(resourcePath));
				}catch(RecordStoreNotOpenException RSNOE){
					return LYRIC_RESOURCE_READ_ERROR_RET_VAL;
				}catch(InvalidRecordIDException IRIDE){
					return LYRIC_RESOURCE_READ_ERROR_RET_VAL;
				}catch(RecordStoreException RSE){					
					return LYRIC_RESOURCE_READ_ERROR_RET_VAL;
				}
			}
			parseEvents();
			// If the resource does not support mark/reset, re-open the 
			// resource and close the previous InputStream.
			if (!(input.markSupported())) {
				// We first need to close the previous InputStream
				try { input.close(); } 
				catch (IOException ioe) {
					// If we encounter an error, return 
					// LYRIC_RESOURCE_READ_ERROR_RET_VAL
					return LYRIC_RESOURCE_READ_ERROR_RET_VAL;
				} // close the previous InputStream
				try {
					if(resourcePath.startsWith("/")) {
						input = this.getClass().getResourceAsStream(resourcePath);
					} else {
						input = new ByteArrayInputStream(KaraokeRecord.readLastRecord(resourcePath));
					}
				} catch (Exception e) {
					// Print out the stack track for debugging
					e.printStackTrace();
				} 
			} else {
				// Rewind the InputStream to position 0
				try { input.reset(); } catch (IOException ioe) {}
			}
			// Once the file has been opened, no error occurred, 
			// return LYRIC_RESOURCE_SUCCESS_RET_VAL
		} catch (OutOfMemoryError oome) {
			lyricTimes = null;
			lyricTexts = null;
			tempoList = null;
			tempoSegmentTicks = null;
			try { input.close(); } catch (IOException ioe) {}
			return LYRIC_RESOURCE_MEM_ERROR_RET_VAL;
		}
		finished = false;
		return LYRIC_RESOURCE_SUCCESS_RET_VAL;
	}

	/**
	 * Parse the data events in the song file.
	 */
	private void parseEvents() {
		try {
			// Skips the 12 header bytes before the division field: "MThd", its 4-byte length,
			// format and track count.
			for (int k=0; k<12; k++) {
				lastByte = input.read();
			} // end for
			// Get the tick division
			division = input.read();
			division <<= 8;
			lastByte = input.read();
			division |= lastByte;
			// The top bit selects SMPTE timing, which this code does not decode as such. Only the
			// ticks-per-quarter form is meaningful downstream.
			division &= 0x7FFF;
			// Skips "MTrk" and the 4-byte length of the first track. The next byte read is the
			// first delta.
			for (int k=0; k<8; k++) {
				lastByte = input.read();
			} // end for
			int byteRead;
			while ((byteRead = input.read()) != -1) {
				{
					// Parsing covers the first two tracks only. The first pass (finished false)
					// records tempos and the title, and leaves currentTime at zero. The second
					// pass (finished true) advances time and stamps lyrics. The second end of
					// track returns.
					if (endOfTrack) {
						if (finished) {
							return;
						} else {
							// Skip the track header
							for (int m=0; m<7; m++) {
								// byteRead already holds the 'M' of the next chunk. These 7 reads
								// consume "Trk" and the 4-byte track length, assuming the next
								// chunk starts right after end of track.
								lastByte = input.read();
							} // end for
							// Read in the track length
							byteRead = input.read();
							// Reset the state value and endOfTrack flag
							endOfTrack = false;
							finished = true;
							// Times restart at zero because the lyric track is timed from its own
							// start. The tick counts gathered in the first pass stay in
							// tempoSegmentTicks.
							currentTime = 0;
							tickDelta = 0;
						} // end if
					} // end if 
					// Reset the pending data byte
					pendingData = -1;
					switch (state) {
					case STATE_READING_DELTA:
						// Update variable length value
						varLengthValue <<= 7;
						// Each delta byte adds 7 bits. For example, 0x81 0x00 gives 128.
						varLengthValue |= byteRead & 0x7F;
						// If the end of the variable value has been reached
						if (byteRead <= 0x7F) {
							// Increase the tick delta by the tick value
							tickDelta += varLengthValue;
							if (finished) {
								// Advance the current time by the tick value
								advanceTime(varLengthValue);
							} // end if
							// Read in the status byte next
							state = STATE_READING_STATUS;
						} // end if
						break;
						// Handle the status byte
					case STATE_READING_STATUS:
						pendingData = byteRead;
						// Update the running status if appropriate
						if (!(pendingData >= 0x80 && pendingData <= 0xFF)) {
							handleEvent(runningStatus, pendingData);
						} else {
							runningStatus = pendingData;
							handleEvent(pendingData, -1);
						} // end if
						// Read in the time delta next
						state = STATE_READING_DELTA;
						// Reset the variable length value
						varLengthValue = 0;
						break;
					} // end switch
				}
			} // end while
		} catch (IOException ioe) {
		} // end try/catch
	} // end parseEvents method

	/**
	 * Handle the MIDI event parsed.
	 *
	 * @param byte1 the status byte of the given event
	 * @param byte2 the first data byte of the given event, -1 if no first
	 * data byte for this event
	 */
	private void handleEvent(int byte1, int byte2) {
		// Each branch must read exactly the bytes left in the event. One byte too many or too few
		// misreads every following delta and status.
		try {
			// Events with 1 data byte: 0xCn and 0xDn
			if (byte1 >= 0xC0 && byte1 <= 0xDF) {
				// If the data byte was not already read as pending data, skip it
				if (byte2 == -1) { lastByte = input.read(); }
			} // end if
			// Events with 2 data bytes: 0x8n to 0xBn and 0xEn
			if ((byte1 >= 0x80 && byte1 <= 0xBF) ||
					(byte1 >= 0xE0 && byte1 <= 0xEF)) {
				if (byte2 == -1) { lastByte = input.read(); }
				// Skip the current byte, and save in lastByte
				lastByte = input.read();   
			} // end if
			// System and META events
			if (byte1 >= 0xF0 && byte1 <= 0xFF) {
				// Remember the status byte
				int statusByte = byte1;
				// If it is a META event
				if (statusByte == 0xFF) {
					// Read in the META event type
					int metaType = input.read(); 
					// Handle the META event
					switch (metaType) {
					case 0x00:
						// Sequence number: a length byte of 2, then 2 data bytes.
						lastByte = input.read(); lastByte = input.read(); lastByte = input.read();
						break;
						// Text event
					case 0x01:
					{
						// Text event
						long length = readVarLength(-1);
						// When the table is full, the text is still read so the stream stays
						// aligned on the next delta.
						if (lyricCount >= lyricTimes.length || lyricCount >= lyricTexts.length) {
							for (int k=0; k<length; k++) {
								lastByte = input.read();
							}
							break;
						}
						lyricTimes[lyricCount] = currentTime;
						lyricTexts[lyricCount] = "";
						for (int k=0; k<length; k++) {

							lastByte = input.read();
							char temp = (char)mapChar(lastByte);
							// Line feeds are dropped, so one event yields one line.
							if (temp != lineFeed) {
								lyricTexts[lyricCount] += temp;
							}
						}
						lyricTexts[lyricCount] = cleanLyric(lyricTexts[lyricCount]);
						// Because we don't want empty lyric text or line feeds to be used as lyrics
						if ((lyricTexts[lyricCount].equals("\r")) || (lyricTexts[lyricCount].equals("")) || (currentTime == 0)) {
							return;
						}
						lyricCount++;
					}
					break;
					// Copyright notice
					case 0x02:
					{
						long length = readVarLength(-1);
						for (int k=0; k<length; k++) {
							lastByte = input.read();
						}
					}
					break;
					// Track Name
					case 0x03:
					{
						long length = readVarLength(-1);
						// Read in the title only the first time
						if (!finished) {
							// The title is reset and built only in the first pass. Later track
							// names are consumed and ignored.
							title = "";
						}
						for (int k=0; k<length; k++) {
							// If we have not yet finished, then read in this part of the title
							if (!finished) {
								lastByte = input.read(); 
								title += (char)mapChar(lastByte);
							} else {	// skip the byte, assuming the title is the same as earlier
								lastByte = input.read(); 
							}
						}
					}
					break;
					// Instrument name
					case 0x04:
					{
						long length = readVarLength(-1);
						for (int k=0; k<length; k++) {
							lastByte = input.read();
						}
					}
					break;
					// Lyric
					case 0x05:
					{
						long length = readVarLength(-1);
						if (lyricCount >= lyricTimes.length || lyricCount >= lyricTexts.length) {
							for (int k=0; k<length; k++) {
								lastByte = input.read();
							}
							break;
						}
						lyricTimes[lyricCount] = currentTime;
						lyricTexts[lyricCount] = "";
						for (int k=0; k<length; k++) {
							lastByte = input.read();
							char temp = (char)mapChar(lastByte);
							if (temp != lineFeed) {
								lyricTexts[lyricCount] += temp;
							}
						}
						lyricTexts[lyricCount] = cleanLyric(lyricTexts[lyricCount]);
						if ((lyricTexts[lyricCount].equals(String.valueOf(carriageReturn))) || (lyricTexts[lyricCount].equals("")) || (currentTime == 0)) {
							return;
						}
						lyricCount++;
					}
					break;
					// Marker
					case 0x06:
					{
						long length = readVarLength(-1);
						for (int k=0; k<length; k++) {
							lastByte = input.read();
						}
					}
					break;
					// Cue Point
					case 0x07:
					{
						long length = readVarLength(-1);
						for (int k=0; k<length; k++) {
							lastByte = input.read();
						}
					}
					break;
					// Midi Channel Prefix
					case 0x20:
					{
						lastByte = input.read(); // Length, should be 1
						lastByte = input.read(); // Channel
					}
					break;
					// Tempo information
					case 0x51:
					{
						// The first byte is the length. The next 3 bytes are microseconds per
						// quarter note, big-endian: 07 A1 20 gives 500000.
						lastByte = input.read(); // First  byte should be 3, due to format of message
						tempo = 0; // Initialize to 0
						for (int k=0; k<3; k++) {
							tempo <<= 8;
							lastByte = input.read();
							tempo |= lastByte;
						} // end for
						// lyric related
						if (tempoCount < tempoList.length && tempoCount < tempoSegmentTicks.length) {
							tempoList[tempoCount] = tempo;
							if (tempoCount != 0) {
								tempoSegmentTicks[tempoCount-1] = tickDelta;
							}
							tempoSegmentTicks[tempoCount] = -1;
							tickDelta = 0;
							tempoCount++;
						}
					}
					break;
					// SMPTE
					case 0x54:
					{
						// SMPTE offset: a length byte and 5 data bytes.
						for (int k=0; k<6; k++) {
							lastByte = input.read();
						}
					}
					break;
					// Time Signature
					case 0x58:
					{
						// Skip the length byte and the 4 data bytes
						for (int k=0; k<5; k++) { lastByte = input.read(); }
					}
					break;
					// Key Signature
					case 0x59:
					{
						// Key signature: a length byte and 2 data bytes.
						for (int k=0; k<3; k++) {
							lastByte = input.read();
						}
					}
					break;
					// Sequencer specific
					case 0x7F:
					{
						long length = readVarLength(-1);
						for (int k=0; k<length; k++) {
							lastByte = input.read();
						} // end for
					}
					break;
					// End of Track
					case 0x2F:
					{
						// endOfTrack is acted on when the main loop reads the next byte.
						lastByte = input.read(); // Should read a 0
						endOfTrack = true;
					}
					break;
					} // end switch
				} // end if status = 0xFF
				// System exclusive event
				if (statusByte == 0xF0 || statusByte == 0xF7) {
					// Read in the length field
					long length = readVarLength(-1);
					// Read in and discard the event data
					for (int k=0; k<length; k++) {
						lastByte = input.read();
					}
				}
			}
		} catch (IOException ioe) {}
	} // end handleEvent
	
	/**
	 * Map a lyric byte to the character to display.
	 */
	private short mapChar(int c) {
		// Bytes not listed in sourceChars are shown unchanged.
		short result = (short)c;
		// Both tables must stay equal in length and aligned by index.
		for (byte iter = 0; iter < sourceChars.length; iter++) {
			if (c == sourceChars[iter]) {
				result = mappedChars[iter];
				break;
			}
		}
		return result;
	}

	/**
	 * Read a variable length value from the input.
	 *
	 * @param leastSigByte an already read first byte of the value, or -1 if none
	 * @return the value read
	 */
	private long readVarLength(final int leastSigByte) {
		// All callers pass -1, so the value starts at zero.
		long value = (leastSigByte == -1) ? 0 : (leastSigByte & 0x7F);
		int byteRead;
		try {
			// Every byte read is part of the value; a set high bit means more follow
			do {
				// At end of stream, the bits gathered so far are returned.
				if ((byteRead = input.read()) == -1) {
					return value;
				}
				value <<= 7;
				value |= byteRead & 0x7F;
			} while (byteRead > 0x7F);
		} catch (IOException ioe) {}
		return value;
	} // end readVarLength method

	/**
	 * Return a String that removes those characters that should not be
	 *   displayed on the screen.
	 *
	 * @param inString a String
	 * @return the String in which chars to be omitted (i.e. space, backslash)
	 *         Have been removed
	 */
	private static String cleanLyric (String inString) {
		String returnValue = "";
		String omit = "\\;:/\t";
		for (int x=0; x<inString.length(); x++) {	
			// Spaces are dropped only until the first kept character. Characters in omit are
			// dropped everywhere.
			if (!((inString.charAt(x) == ' ') && (returnValue.equals(""))) && (omit.indexOf(inString.charAt(x)) == -1)) {
				returnValue += inString.charAt(x);
			}
		}
		return returnValue;
	}

	/**
	 * Advance the current time by the given ticks, using the tempo of each segment.
	 */
	private void advanceTime(long tickDelta) {
		// Converts ticks to time by walking tempo segments from tempoIndex. It shrinks partly used
		// segments in place, so the table is good for one pass per open. Example: segments {96,
		// -1}, tempos {500000, 600000}, division 480. A delta of 120 adds 96*1041 + 24*1250 =
		// 129936.
		if (tempoCount == 0) {
			// no tempo event: MIDI's default of 500000 microseconds a quarter note
			currentTime += tickDelta * (500000 / division);
			return;
		}
		for (int k = tempoIndex; k < tempoCount; k++) {
			if (tempoSegmentTicks[k] == -1) {
				currentTime += tickDelta * (tempoList[k] / division);
				this.tempoIndex = k;
				return;
			} else if (tempoSegmentTicks[k] < tickDelta) {
				currentTime += tempoSegmentTicks[k] * (tempoList[k] / division);
				tickDelta = tickDelta - tempoSegmentTicks[k];
			} else if (tempoSegmentTicks[k] == tickDelta) {
				currentTime += tempoSegmentTicks[k] * (tempoList[k] / division);
				this.tempoIndex = k + 1;
				return;
			} else if (tempoSegmentTicks[k] > tickDelta) {
				currentTime += tickDelta * (tempoList[k] / division);
				// The rest of this segment carries over to the next call.
				tempoSegmentTicks[k] -= tickDelta;
				this.tempoIndex = k;
				return;
			}
		}
	}
}
