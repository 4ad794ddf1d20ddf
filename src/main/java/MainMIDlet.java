import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class MainMIDlet
    extends MIDlet
{

  GameCanvas canvas;
  /*device flags: draw through Nokia DirectGraphics, title layout, intro skipped or turned off*/
  static boolean pixels16Mode = false;
  static boolean altLayout    = false;
  static boolean introSkipped = false;
  static boolean introDisabled = false;

  /*screen dimensions*/
  static short screenWidth;
  static short screenHeight;

  static byte[][] palettes = null;

  /*PNG chunk type descriptors*/
  static byte[][] pngChunks =
  {
    {
      -119, 80, 78, 71, 13, 10, 26, 10
      /*PNG file signature*/
    }
    , {
      73, 72, 68, 82
      /*IHDR header marker*/
    }
    , {
      80, 76, 84, 69
      /*PLTE header marker*/
    }
    , {
      116, 82, 78, 83
      /*tRNS header marker*/
    }
    ,
    {
      73, 68, 65, 84
      /*IDAT header marker*/
    }
    , {
      0, 0, 0, 0,
      73, 69, 78, 68, -82, 66, 96, -126
      /*complete empty IEND chunk*/
    }

  };

  /*resource file loading*/
  static DataInputStream dataStream = null;
  static String currentResource = "";
  static int currentIndex = -1;
  static int[] entryOffsets = null;
  static byte[] currentEntry;
  static byte[] scratchBuffer = new byte[4];
  public static int bytesRead;

  static final byte markerNeg1 = -1;
  static final byte markerNeg2 = -2;
  static final byte markerNeg3 = -3;
  static final byte markerNeg4 = -4;
  static final byte markerNeg5 = -5;
  static final byte markerNeg6 = -6;
  static final byte markerNeg7 = -7;
  static final byte markerByte42 = 42;
  static final byte markerByte35 = 35;
  static final byte markerNeg11 = -11;

  public static int startCount = 0;
  /**
   * Almost every method returns early, with null, 0 or no effect, unless verifyA equals
   * SplashCanvas.table[18] or verifyB equals SplashCanvas.table[19].
   */
  public static int verifyA = 35511;
  public static int verifyB = 37496;



  public MainMIDlet()
  {
  }

  protected void startApp()
      throws MIDletStateChangeException
  {
    // startApp runs again after each pause, so only the first call builds the splash; later calls
    // go to checkState.
    if(startCount == 0)
    {
      SplashCanvas splash = new SplashCanvas(this);
      splash.startThread();
      startCount++;
    }else{
      checkState();
    }
  }

  protected void pauseApp()
  {

    if(verifyB != SplashCanvas.table[19])
      return;
    // A pause while the splash shows comes before createCanvas has made the canvas.
    if(canvas != null)
      canvas.hideNotify();
  }

  protected void destroyApp(boolean unconditional)
      throws MIDletStateChangeException
  {
    if(verifyA != SplashCanvas.table[18])
      return;
  }

  public final void quit()
  {
    if(verifyB != SplashCanvas.table[19])
      return;
    try
    {
      // notifyDestroyed does not make the platform call destroyApp, so it is called here first.
      destroyApp(false);
      notifyDestroyed();
    }
    catch(MIDletStateChangeException ex)
    {
    }
  }

  /**
   * loads data from a record store
   * @param name - the record store name to load from
   * @return a byte array of the record data
   */
    static byte[] loadRecord(String name)
    {
      if(verifyA != SplashCanvas.table[18])
        return null;
      byte[] data = null;
      try
      {
        // Opening with createIfNecessary true means a missing store is created and null is
        // returned rather than an error. Only record ID 1 is used, and any exception also gives
        // null.
        RecordStore rs = RecordStore.openRecordStore(name, true);
        if(rs.getNumRecords() == 0)
          data = null;
        else
          data = rs.getRecord(1);
        rs.closeRecordStore();
        rs = null;
      }
      catch(Exception localException){}
      return data;
    }


    /**
     * saves game data to a record store as a byte array
     * @param data - the byte[] data array to save to the record store
     * @param name - the record store name
     */
    static void saveRecord(byte[] data, String name)
    {
      if(verifyA != SplashCanvas.table[18])
        return;

      RecordStore rs = null;
      try
      {
        rs = RecordStore.openRecordStore(name, true);
        // The first addRecord in a new store gets ID 1, which the later setRecord and loadRecord
        // rely on.
        if(rs.getNumRecords() == 0)
          rs.addRecord(data, 0, data.length);
        else
          rs.setRecord(1, data, 0, data.length);
        rs.closeRecordStore();
        rs = null;
      }
      catch(Exception localException){}
    }

    /**
     * reads an array of integers from a byte array
     * @param data - the source byte[] data array
     * @param nInt - number of integers to read
     * @return an int[] array of the parsed values
     */
    static int[] readIntArray(byte[] data, int nInt)
    {
      if(verifyA != SplashCanvas.table[18])
        return null;
      int[] list = new int[nInt];
      DataInputStream dataIn = null;

      // Null data gives nInt zeros; data shorter than 4 * nInt bytes leaves the unread tail at
      // zero when readInt hits the end.
      if(data != null)
      {
        dataIn = new DataInputStream(new ByteArrayInputStream(data));
        try
        {
          if(data != null)
            for(int i = 0; i < list.length; i++)
              list[i] = dataIn.readInt();
          dataIn.close();
          dataIn = null;
        }
        catch(IOException ex)
        {
        }
      }
      return list;
    }

    /**
     * writes an array of integers to a byte array
     * @param list - the int[] array to write to the byte array
     * @return an byte[] array of the saved values
     */
    static byte[] writeIntArray(int[] list)
    {
      if(verifyB != SplashCanvas.table[19])
        return null;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      byte data[] = null;

      try
      {
        // Each int becomes 4 big-endian bytes, the layout readIntArray reads back.
        for(int i = 0; i < list.length; i++)
          out.writeInt(list[i]);
      }
      catch(IOException ex)
      {
      }

      data = buffer.toByteArray();

      try
      {
        out.close();
        buffer.close();
        out = null;
        buffer = null;
      }
      catch(IOException ex1)
      {
      }
      return data;
    }


    /**
     * Parses a string into sections separated by '@'; each section is split
     * into parts separated by '$' and every part is wrapped to the given width.
     * @param text - string with '@' and '$' delimiters
     * @param width - the maximum line width
     * @return the wrapped lines, indexed by section and part
     */

    public static String[][][] parseStringTable(String text,
                                                int width)
    {
      if(verifyA != SplashCanvas.table[18])
        return null;

      String remaining;
      String sectionText;
      String partText;
      String[][][] data = null;
      int begin = 0;


      int stage = 0;

      try
      {
        int sectionEnd;
        int partEnd;
        int section = 0;
        int part;

        remaining = text;
        try
        {
          if (text.charAt(0) == '@')
            remaining = text.substring(1);
        }catch(Exception r) { System.out.println(text);r.printStackTrace();}

        stage = 101;
        // There is one section per '@' plus one, after a leading '@' is dropped. Example: "a$b@c"
        // gives two sections, the first with parts a and b, the second with c.
        int sectionCount = 1 + countChar(remaining, '@');
        stage = 102;
        data = new String[sectionCount][][];

        stage = 1;
        do
        {
          sectionEnd = remaining.indexOf('@');
          if(sectionEnd != -1)
          {
            stage = 2;
            begin = remaining.charAt(0) != '@' ? 0 : 1;
            sectionText = remaining.substring(begin, sectionEnd);
          } else
          {
            stage = 3;
            begin = remaining.charAt(0) != '@' ? 0 : 1;
            sectionText = remaining.substring(begin);
          }
          if(sectionText.charAt(0) == '$')
            sectionText = sectionText.substring(1);
          int partCount = 1 + countChar(sectionText, '$');
          data[section] = new String[partCount][];
          part = 0;
          stage = 4;
          do
          {
            partEnd = sectionText.indexOf('$');
            if(partEnd != -1)
            {
              stage = 5;
              begin = sectionText.charAt(0) != '$' ? 0 : 1;
              partText = sectionText.substring(begin, partEnd);
            } else
            {
              stage = 6;
              begin = sectionText.charAt(0) != '$' ? 0 : 1;
              partText = sectionText.substring(begin);
            }
            // Start 1 keeps each part's first character out of the width measure but in its first
            // line.
            data[section][part] = wrapText(partText,
                                           width,
                                           1,
                                           GameCanvas.font);

            if(partEnd != -1)
              sectionText = sectionText.substring(partEnd + 1);
            part++;
          } while(partEnd != -1);
          if(sectionEnd != -1)
          {
            stage = 7;
            remaining = remaining.substring(sectionEnd + 1);
          }
          section++;
        } while(sectionEnd != -1);
      }catch(Exception e){
        // stage holds the last step reached so the log shows where parsing stopped; data is
        // returned with the sections filled so far. An empty section or part fails through
        // charAt(0).
        System.out.println("initString:" + stage);
      }
      return data;
    }

    /**
     * splits a string into lines no wider than the given width,
     * also breaking the lines at every '/'.
     * @param string - the text to split
     * @param width - the maximum line width
     * @param start - offset of the first measured character
     * @param font - the font used to measure the text
     * @return an array of the resulting lines
     */

    public static String[] wrapText(String string,
                                    int width,
                                    int start,
                                    Font font)
    {
      if(verifyB != SplashCanvas.table[19])
        return null;

      // Lines break at characters, not words: a line ends one character before the one that makes
      // it wider than width, and at every '/', which is dropped. The first start characters join
      // the first line but are not measured. At most 200 lines are kept; the overflow exception is
      // caught and the lines so far are returned. The string must be non-empty, since charAt(0)
      // runs outside the try.
      int count = 200;
      // A single leading and a single trailing '/' are removed so they produce no empty lines.
      int begin = string.charAt(0) != '/' ? 0 : 1;
      String[] wrapped;
      if(string.charAt(string.length() - 1) == '/')
        string = string.substring(begin, string.length() - 1);
      else
        string = string.substring(begin);
      int end = string.length();
      int index = start;
      int lines = 0;
      int span = 0;
      int slash = string.indexOf('/');

      String[] data = new String[count];
      try
      {
        while(index < end)
        {
          if(index + span == slash)
          {
            // substringWidth measures span characters from index, so once they exceed width the
            // first span - 1 make the line.
            if(font.substringWidth(string, index, span) > width)
            {
              data[lines++] = string.substring(index - start,
                                               (index + span) - 1);
              index += span - 1;
              span = 0;
            } else
            {
              data[lines++] = string.substring(index - start,
                                               index + span);
              // The '/' itself is skipped and the next one is searched for from the new line
              // start.
              index = slash + 1;
              slash = string.indexOf('/', index);
              span = 0;
            }
            start = 0;
          } else if(index + span == end)
          {
            if(font.substringWidth(string, index, span) > width)
            {
              data[lines++] = string.substring(index - start,
                                               (index + span) - 1);
              index += span - 1;
              span = 0;
              start = 0;
            } else
            {
              data[lines++] = string.substring(index - start);
              break;
            }
          } else if(font.substringWidth(string, index, span) > width)
          {
            data[lines++] = string.substring(index - start,
                                             (index + span) - 1);
            index += span - 1;
            span = 0;
            start = 0;
          } else
          {
            span++;
          }
        }
      }catch(Exception e){ System.out.println("getStringArrayErro"); }
      wrapped = new String[lines];
      System.arraycopy(data, 0, wrapped, 0, lines);
      return wrapped;
    }


    /**
     * Counts the amount of specified character withina given string.
     * @param string
     * @param character
     * @return returns the amount of time a character appears in string
     */
    static int countChar(String string, char character)
    {
      if(verifyB != SplashCanvas.table[19])
        return 0;
      int occurrence = 0;
      int idx = 0;
      do
      {
        if((idx = string.indexOf(character)) != -1)
        {
          occurrence++;
          string = string.substring(idx + 1);
        }
      } while(idx != -1);
      return occurrence;
    }

    /**
     * loads a PNG image
     * @param imageName - the image resource to load
     * @return the Image
     */
    static Image loadImage(String imageName)
    {
      if(verifyB != SplashCanvas.table[19])
        return null;
      Image src = null;
      try
      {
        src = Image.createImage("/" + imageName);
      } catch  (IOException ex) {}
      return src;
    }

    /**
     * draws a clipped image
     * @param g - Graphics context to draw to
     * @param src - the source Image to draw from
     * @param x - x-position target on graphics context
     * @param y - y-position target on graphics context
     * @param clipX - x-position source from the Image
     * @param clipY - y-position source from the Image
     * @param clipWidth - width of the region to clip
     * @param clipHeight - height of the region to clip
     */
    public static void drawImageClipped(Graphics g, Image src, int x, int y,
            int clipX, int clipY, int clipWidth, int clipHeight)
    {
      if(verifyB != SplashCanvas.table[19])
        return;
      // The clip replaces any earlier clip rather than intersecting it, and stays set after the
      // call.
      g.setClip(x, y, clipWidth, clipHeight);
      // Shifting the image by the source offset puts the clipped region at x, y. Example: clipX
      // 16, width 16 and x 100 draw the image at 84, so its columns 16 to 31 land on 100 to 115.
      g.drawImage(src, x - clipX, y - clipY,
          Graphics.LEFT | Graphics.TOP);
    }


    /**
     * draws shadowed outlined text
     * @param g - Graphics context to draw to
     * @param text - String of text to draw
     * @param color - font-face color
     * @param outline - font-outline color
     * @param x - x-Position to draw text
     * @param y - y-Position to draw text
     * @param pos - Text alignment position
     * @param back - shadow index
     */
    public static void drawOutlinedText(Graphics g, String text, int color,
            int outline, int x, int y, int pos, int back)
    {
      if(verifyA != SplashCanvas.table[18])
        return;
      // Set outline color
      g.setColor(outline);

      // back 1 draws a four-way outline, 0 and 2 a one-pixel shadow (two pixels right when centred
      // at top), any other value only the text, which is drawn last over the rest.
      if(back == 0)
      {
        // Draw shadow
        if(pos == (Graphics.HCENTER | Graphics.TOP))
        {
          g.drawString(text, x + 2, y + 1, pos);
        } else
        {
          g.drawString(text, x + 1, y + 1, pos);
        }

      } else if(back == 1)
      {
        // Draw outline
        g.drawString(text, x + 1, y, pos);
        g.drawString(text, x - 1, y, pos);
        g.drawString(text, x, y - 1, pos);
        g.drawString(text, x, y + 1, pos);
      } else if(back == 2)
      {
        // Draw shadow
        g.drawString(text, x + 1, y, pos);
      }

      // Set text color
      g.setColor(color);

      // Draw text
      g.drawString(text, x, y, pos);
    }

    /**
     * reads a little-endian integer from an array of bytes
     * @param data - the byte array source
     * @param index - start index within the byte array
     * @param length - number of bytes to treat as the integer
     * @return the integer value of those bytes
     */
    public static final int readIntBytes(byte[] data, int index,
			   int length)
    {
      if(verifyA != SplashCanvas.table[18])
        return 0;
	int result = 0;
	int current, mask;
	int count = length;
	// Bytes are walked from the last, most significant one down. Example: {0x34, 0x12} with length
	// 2 gives 0x1234 = 4660, while {0xFF, 0xFF} gives -1 because the top byte keeps its sign.
	while (--count >= 0)
	{
	    current = data[count + index];
	    // the most significant byte keeps its sign
	    mask = (count == (length - 1)) ? -1 : 0xFF;
	    result = (result << 8) | (current & mask);
	}
	return result;
    }

    /**
     * reads a section of bytes from a resource file within the .jar package
     * @param filename - the resoure file to load from
     * @param data_index - the index of the data section within the resource file
     * @return a byte[] data array if found, null otherwise
     */
    private static final byte[] readResourceEntry( String filename, int data_index )
    {
      // One open stream and the last entry are kept in static fields, so calls in ascending index
      // order on one file read it in a single pass.
      if(verifyB != SplashCanvas.table[19])
        return null;
	try
	{
		// check if this is the same file we're already reading, or if we're starting a new one
		boolean sameFile = filename.equals( currentResource );

		// if there is a current stream available...
		int skip = 0;
		if ( dataStream != null )
		{
			// if we can read forward to achieve the requested entry (already loaded and open), do so
			if ( sameFile && data_index > currentIndex )
			{
				// The stream sits at the end of entry currentIndex, which is where entry
				// currentIndex + 1 begins, so only the gap up to the requested entry is skipped.
				skip = entryOffsets[data_index] - entryOffsets[currentIndex + 1];
			}
			else
			{
				// if the requested section is already loaded and ready to return, do so
				if ( sameFile && data_index == currentIndex && currentEntry != null )
				{
					// The cached array itself is returned, so a caller that changes it also
					// changes what later calls for this entry receive.
					return currentEntry;
				}

				// otherwise, discard the current stream, as we need to start reading a different part of the file
				dataStream.close();
				dataStream = null;
				currentEntry = null;
			}
		}

		if ( data_index < 0 )
		{
			return null;
		}

		// if the desired section is not already loaded and open...
		if ( dataStream == null )
		{
			// open stream from the file
			dataStream = new DataInputStream( filename.getClass().getResourceAsStream( filename ) );

			// if we are reading the same file, skip past the offset table we already read
			if ( sameFile )
			{
				// The header is a 3-byte count plus one 3-byte offset per entry, so the stored
				// table gives its size without reading it again.
				bytesRead += dataStream.skipBytes( 3 * ( entryOffsets.length + 1 ) );
			}
			// otherwise, read the header for this new file
			else
			{
				byte[] countBytes = new byte[3];

				// read the number of entries
				dataStream.readFully( countBytes );
				bytesRead += countBytes.length;
				// The count and offsets are 3-byte little-endian values; offsets are measured from
				// the end of this header.
				int offsetCount = readIntBytes( countBytes, 0, 3 );

				// read all the offsets into a buffer, then into an array
				byte[] offsetBytes = new byte[3 * offsetCount];
				entryOffsets = new int[offsetCount];
				dataStream.readFully( offsetBytes );
				bytesRead += offsetBytes.length;
				for ( int i = 0; i < offsetCount; ++i )
				{
					entryOffsets[i] = readIntBytes( offsetBytes, 3 * i, 3 );
				}

				// update the current file we're reading
				currentResource = filename;
			}

			// store the position of the new entry we're looking for
			skip = entryOffsets[data_index];
		}

		// init buffer with the new entry's length
		int sectionLen = entryOffsets[data_index + 1] - entryOffsets[data_index];
		// An entry runs up to the next offset, so the last offset only marks an end and valid
		// indexes run from 0 to count - 2.
		currentIndex = data_index;
		currentEntry = new byte[sectionLen];

		// skip the distance to the data-section we want
		bytesRead += dataStream.skipBytes( skip );

		// read the data
		dataStream.readFully( currentEntry );
		bytesRead += sectionLen;

		return currentEntry;
	}
	catch( java.io.IOException ioe )
	{
		return null;
	}
    }

    /**
     * decodes a run-length encoded array of shorts from a resource entry
     * @param filename - the resource file to load from
     * @param data - data[0] holds the entry index; on return data[1] to data[4]
     *               receive the row count, column count, total length and
     *               the variable row length flag
     * @return the decoded values, null if the entry could not be read
     */
  public static final short[] decodeShorts(String filename, int[] data)
  {
    if(verifyB != SplashCanvas.table[19])
      return null;
    byte frameData[];
    short frames[] = null;
    // data needs at least 5 elements; data[1] to data[4] are written only when the entry was read.
    if((frameData = readResourceEntry(filename,
                                      data[0]
                                     )) != null)
    {
      int total = 0;
      int pos = 0;
      while(pos < 4)
        total = total << 8 | frameData[pos++] & 0xff;
      // The 4-byte big-endian header holds rows in the top 16 bits, the variable-length flag in
      // bit 15 and columns in the low 15 bits. Example: 0x0003800A gives 3 rows with the flag set
      // and 10 columns, so total = 13, three row lengths then ten values; 0x00030004 gives 3 * 4 =
      // 12.
      int rows = total >>> 16;
      int columns = total & 0x7fff;
      int flag = (total & 0x8000) > 0 ? 1 : 0;
      total = flag != 0 ? columns + rows : rows * columns;
      frames = new short[total];
      int idx = 0;
      while(idx < total)
      {
        byte value = frameData[pos++];
        // Any byte except -128 is one value, sign-extended, so a literal -128 has to be written
        // through an escape.
        if(value != -128)
        {
          frames[idx++] = value;
          continue;
        }
        // escape code: the upper 4 bits select the run type, the rest is the run length
        int escape = frameData[pos++] << 8 | frameData[pos++] & 0xff;
        // The high byte is sign-extended, so a word with its top bit set gives a negative type and
        // goes to default; a run is at most 4095 long. Example: -128, 0x20, 0x05, 7 yields five
        // 7s.
        int len = escape & 0xfff;
        int n;
        short fill;
        switch(escape >> 12)
        {
          // Type 1 copies len raw big-endian 16-bit values; type 2 repeats one signed byte; any
          // other type repeats one 16-bit value.
          case 1:
            n = 0;
            while(n++ < len)
            {
              frames[idx] = (short)(frameData[pos++] << 8);
              frames[idx++] |= frameData[pos++] & 0xff;
            }
            continue;
          case 2:
            fill = frameData[pos++];
            break;
          default:
            fill = (short)(frameData[pos++] << 8 |
                           frameData[pos++] & 0xff);
            break;
        }
        n = 0;
        while(n++ < len)
          frames[idx++] = fill;
      }
      data[1] = rows;
      data[2] = columns;
      data[3] = total;
      data[4] = flag != 0 ? 1 : 0;
    }
    return frames;
  }

    /**
     * reads a frame-indexed animation from a datafile
     * @param filename - resource file
     * @param frameNum - frame index within the resource file
     * @return the animation frames as a short[][] array of arrays
     */
  public static final short[][] decodeShortFrames(String filename,
                                                  int frameNum)
  {
    if(verifyB != SplashCanvas.table[19])
      return null;
    int info[] = {frameNum, 0, 0, 0, 0};
    short rows[][] = null;
    short frames[];
    if((frames = decodeShorts(filename, info)) != null)
    {
      int rowIndex = info[1];
      int columns = info[2];
      int index = info[3];
      boolean flag = info[4] == 1;
      // with variable rows the first entries hold the row lengths
      int first = flag ? rowIndex : 0;
      int length = 0;
      rows = new short[rowIndex][];
      // Rows fill from the last value backwards. With the flag set, frames[0..rows-1] hold the row
      // lengths and the values follow in row order, so the loop stops once index reaches them. A
      // zero length sends the next pass on to the previous row and leaves an empty row behind.
      while(index > first)
      {
        if(length == 0)
        {
          rowIndex--;
          length = flag ? frames[rowIndex] : columns;
          rows[rowIndex] = new short[length];
        }
        if(length > 0)
        {
          short[] row = rows[rowIndex];
          length--;
          index--;
          row[length] = frames[index];
        }
      }

      // Leading zero-length rows are never reached by the loop and get empty arrays here. Example:
      // lengths {0, 0, 1} end the loop with rowIndex 2, so rows 0 and 1 are filled here.
      while(rowIndex > 0)
      {
        rowIndex--;
        rows[rowIndex] = new short[0];
      }
    }
    return rows;
  }

    /**
     * reads a frame-indexed animation from a datafile
     * @param filename - resource file
     * @param frameNum - frame index within the resource file
     * @return the animation frames as a byte[][] array of arrays
     */
    public static final byte[][] decodeByteFrames(String filename, int frameNum)
    {
      if(verifyA != SplashCanvas.table[18])
        return null;
      short shortRows[][] = null;
      byte frames[][] = null;
      if((shortRows = decodeShortFrames(filename,
                                        frameNum
                                       )) != null)
      {
        int index = shortRows.length;
        int idx = shortRows[0].length;
        int length = 0;
        frames = new byte[index][];
        while(--index >= 0)
        {
          length = shortRows[index].length;
          frames[index] = new byte[length];
          while(--length >= 0)
            frames[index][length] = (byte)shortRows[index][length];
        }
      }
      return frames;
    }


    /**
     * reads a 16 bit character string stored XOR-masked in a resource file
     * @param filename - resource file
     * @param textIndex - text index within resource
     * @return a string containing the text
     */
public static final String readUtf16String(String filename,int textIndex)
		{
			if (verifyA != SplashCanvas.table[18])
				return null;

			byte[] data;
			char[] chars = null;
			int word;
                        String text = null;

			// if the entry could be read...
			if ( ( data = readResourceEntry( filename, textIndex ) ) != null )
			{
				// The entry is little-endian 16-bit words; the first word is skipped and each
				// later one is XORed with 0xaaaa to give one char. An odd trailing byte is
				// ignored.
				chars = new char[ ( data.length / 2 ) - 1 ];
				for ( int i = 1; i < ( data.length / 2 ); ++i )
				{
					// readIntBytes sign-extends the high byte, but the char cast drops the upper
					// 16 bits, so the sign has no effect.
					word = readIntBytes(data,i << 1,2);
					chars[i - 1] = ( char )( word ^ 0xaaaa );
				}
                                text = new String( chars );
			}

			return text;
		}




    public static final String[] readStringList(String filename, int string_index)
    {
      if(verifyB != SplashCanvas.table[19])
        return null;
      String info = readUtf16String(filename,
                                    string_index);
      // The text has the form "count|s1|s2|...", so "2|ab|cd" gives {"ab", "cd"}; the last string
      // needs no trailing '|'.
      int start = info.indexOf("|", 0);
      int count = Integer.parseInt(info.substring(0, start));
      start++;
      String strings[] = new String[count];
      for(int i = 0; i < strings.length; i++)
      {
        int end = info.indexOf("|", start);
        strings[i] = end <= 0 ? info.substring(start) : info.substring(start, end);
        start = end + 1;
      }
      return strings;
    }


	    /**
	     * loads PNG image frames from a resource file
	     * @param filename - the resource file to load from
	     * @param frameNum - the entry index within the resource file and the palettes list
	     * @param palette - the palette variant to apply, 0 for none
	     * @return an array of Image frames, null if failed
	     */

public static final Image[] loadFrames(String filename, int frameNum, int palette)
		{
			if (verifyA != SplashCanvas.table[18])
				return null;

			Image[] frames = null;
			byte[] chunkBuffer, swapTable;
			byte[] rawData, frameBytes;
			int numChunks, chunkIndex, chunkLen, pos;
			byte type;
			int totalLen = 0;
			int paletteChunk = 0;
			int checksum, i;
			byte[][] chunks;
			int numFrames, x, dataEnd;

			try
			{
				// if the entry could be read...
				if ( ( rawData = readResourceEntry( filename, frameNum ) ) != null )
				{
					pos = 0;
					// The frame count is read unsigned (0 to 255); the chunk count below is a
					// signed byte.
					numFrames = rawData[pos++] & 0xFF;
					frames = new Image[numFrames];

					// for each frame...
					for ( i = 0; i < numFrames; ++i )
					{
						numChunks = rawData[pos++];

						// init chunks
						chunks = new byte[numChunks + 2][0];
						// The signature and the complete IEND chunk are not stored in the entry;
						// they are added around every frame.
						chunks[0] = pngChunks[0];
						chunks[numChunks + 1] = pngChunks[5];

						// for each element in the frame...
						for ( chunkIndex = 1; chunkIndex <= numChunks; ++chunkIndex )
						{
							// Each chunk in the entry holds a big-endian 16-bit data length, a
							// type byte that indexes pngChunks (1 IHDR, 2 PLTE, 3 tRNS, 4 IDAT),
							// then the data and its 4-byte CRC.
							chunkLen = ( rawData[pos++] << 8 ) | ( rawData[pos++] & 0xFF );
							type = rawData[pos++];

							// palette chunk
							if ( type == 2 )
							{
								paletteChunk = chunkIndex;
							}

							// init chunk buffer, and copy in chunk type and data
							chunkBuffer = ( chunks[chunkIndex] = new byte[chunkLen + 12] );
							chunkBuffer[2] |= chunkLen >>> 8;
							chunkBuffer[3] |= chunkLen & 0xFF;
							System.arraycopy( pngChunks[type], 0, chunkBuffer, 4, 4 );
							System.arraycopy( rawData, pos, chunkBuffer, 8, chunkLen + 4 );
							pos += chunkLen + 4;
						}

						// if we're loading a palette...
						if ( palette > 0 && palettes[frameNum].length > 7 )
						{
							swapTable = palettes[frameNum];
							// The recolouring treats paletteChunk as a PLTE chunk whose data is
							// whole 3-byte entries; the fixed CRC seed below holds only for that
							// chunk type.
							chunkIndex = paletteChunk;
							dataEnd = chunks[chunkIndex].length - 4;
							// CRC state after the chunk type bytes
							checksum = 0xB45776AA;
							x = 8;
							while ( x < dataEnd )
							{
								// replace a matching color with its variant
								for ( int n = 1; n < swapTable.length; n += 3 * swapTable[0] )
								{
									// The non-short-circuit & is needed: all three n++ must run
									// even when the first byte differs, otherwise n falls out of
									// step with the record layout.
									if ( ( chunks[chunkIndex][x] == swapTable[n++] )
											& ( chunks[chunkIndex][x + 1] == swapTable[n++] )
											& ( chunks[chunkIndex][x + 2] == swapTable[n++] ) )
									{
										System.arraycopy( swapTable,
												n + 3 * ( palette - 1 ),
												chunks[chunkIndex],
												x,
												3 );
										break;
									}
								}
								for ( int k = 0; k < 3; k++ )
								{
									checksum = crc32Update( chunks[chunkIndex][x++], checksum );
								}
							}

							// write the new chunk CRC
							checksum = ~checksum;
							// The new CRC goes big-endian into the last 4 bytes of the chunk,
							// where x points after the data loop.
							for ( int shift = 24; shift >= 0; shift -= 8 )
							{
								chunks[chunkIndex][x++] = (byte)( checksum >> shift );
							}
						}

						// copy all frame chunks into a single buffer
						totalLen = 0;
						for ( x = 0; x < numChunks + 2; x++ )
						{
							totalLen += chunks[x].length;
						}
						frameBytes = new byte[totalLen];
						// the palette chunk index is reused as the write offset
						paletteChunk = 0;
						for ( x = 0; x < numChunks + 2; x++ )
						{
							System.arraycopy( chunks[x], 0, frameBytes, paletteChunk, chunks[x].length );
							paletteChunk += chunks[x].length;
						}
						// An exception in any frame is caught below, so frames can come back
						// partly filled with null entries rather than as null.
						frames[i] = Image.createImage( frameBytes, 0, totalLen );
					}
				}
			}catch( Exception e ) { e.printStackTrace(); }

			return frames;
		}
		 final static int CRC_POLYNOMIAL = 0xedb88320;

		/**
	   * performs a CRC32 checksum on a single byte
	   * @param value - byte to checksum
	   * @param checksum - the intial checksum value
	   * @return the checksum as an integer
	   */
	  static int crc32Update(byte value, int checksum)
	  {
		  if(verifyB != SplashCanvas.table[19])
		    return 0;
		  // One bit-at-a-time step with the reflected polynomial CRC_POLYNOMIAL; the caller seeds the
		  // state and inverts the final value.
		  int crc = checksum ^ (value & 0xFF);
	      for (int i = 0; i < 8; i++)
	      {
	          if ((crc & 0x1) != 0)
	              crc = (crc >>> 1) ^ CRC_POLYNOMIAL;
	          else
	              crc >>>= 1;
	      }
	      return crc;

	  }

    /**
     * Sets the screen size and creates and shows a GameCanvas
     */
    public void createCanvas()
    {

      if(verifyB != SplashCanvas.table[19])
        return;
      // Fixed values, not read from the display.
      screenWidth = 240; //Screen width
      screenHeight = 320; //Screen height

      canvas = new GameCanvas(this);
      Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Invoked when the application is started again; performs no work
     */
    public void checkState()
        throws MIDletStateChangeException
    {
      if(verifyB != SplashCanvas.table[19])
        return;
    }

    /**
     * Called by the splash after its check: sets the device flags
     */
    public void prepareGame()
    {
      try
      {
        Class.forName("com.nokia.mid.ui.DirectUtils");
        pixels16Mode = true;
      }
      catch(Throwable ex)
      {
      }
    }

    /**
     * Called by the splash after prepareGame: creates and shows the game
     */
    public void startGame()
    {
      restart();
    }

    /**
     * Creates the canvas
     */
    public void restart()
    {
      if(verifyA != SplashCanvas.table[18])
        return;
      createCanvas();
    }

    public void resume()
    {
      if(verifyB != SplashCanvas.table[19])
        return;
      try
      {
        checkState();
      }
      catch(MIDletStateChangeException ex)
      {
      }
    }


}
