/*
 * Loads a page-search index from three data files resolved against a base URL: wwsfdb.dat holds
 * page names, wwswdb.dat holds words and wwsidb.dat holds page infos. It also turns page ids into
 * names or infos. read opens the three streams and then calls readFileHeader, which takes an item
 * count and a total size from each file's 32-byte header and sizes wws.aFileIds. That must happen
 * before SearchEngine reads the words stream or before getFileFromId or getInfoFromId is called.
 * The name and info bodies are loaded on first use into buffers held on the WWSearch instance and
 * then reused.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Database
{
    protected int verIndex;

    /**
     * Byte offset, within each 32-byte header, of the 4-byte item count that charToInt decodes.
     */
    protected int numItemsOffset = 4;
    /**
     * Byte offset of the 4-byte total file size. Each body that follows the header is this size
     * minus dbhHeaderSize.
     */
    protected int fileSizeOffset = 8;
    protected int dbhHeaderSize = 32;

    /**
     * Set only when both the page count and the word count are positive.
     */
    protected boolean headerValid = false;
    protected int dbhNumWords, dbhNumInfos;
    protected int dbhFilesSize, dbhInfosSize, dbhWordsSize;
    protected int dbhFileOffset = dbhHeaderSize;
    
    protected int numFileIds;
    /**
     * Bytes of the info body copied into wws.abInfoBuffer so far, so a later getInfoFromId call
     * continues from there.
     */
    protected int infosTotal;

    /**
     * Each flag is set once its body has been loaded, after which the buffer is used without
     * reading the stream again.
     */
    protected boolean wordsRead = false, filesRead = false, infosRead = false;

    /**
     * Wrappers over the opened streams. After readFileHeader each one is positioned just past its
     * header.
     */
    protected DataInputStream filesBIR, wordsBIR, infosBIR;
    protected InputStream isf, isw, isi;
    protected URL urlf, urlw, urli;

    /**
     * Owning applet, which holds the page count, the shared buffers, charToInt and the widgets
     * this class updates.
     */
    WWSearch wws;

    Database(WWSearch app)
    {
        wws = app;
    }

    /**
     * All three closes share one try, so an IOException from one close skips the closes after it
     * and is only printed.
     */
    void closeAll()
    {
		try
		{
			if( wordsBIR != null )
				wordsBIR.close();
			if( filesBIR != null )
				filesBIR.close();
			if( infosBIR != null )
				infosBIR.close();
		} catch (IOException e)
		{
			System.err.println(e.toString());
		}
    }

    /**
     * Reads the header of each stream in the order files, words, infos. A read that returns fewer
     * than 32 bytes leaves that file's count and size unchanged.
     */
    void readFileHeader()
    {
        byte abBuffer[] = new byte[dbhHeaderSize];
        try
        {
            int len;
            if( ( len = filesBIR.read(abBuffer) ) == dbhHeaderSize )
            {
                wws.dbhNumFiles = wws.charToInt( abBuffer, numItemsOffset );
                dbhFilesSize = wws.charToInt( abBuffer, fileSizeOffset );
            }
            if( ( len = wordsBIR.read(abBuffer) ) == dbhHeaderSize )
            {
                dbhNumWords = wws.charToInt( abBuffer, numItemsOffset );
                dbhWordsSize = wws.charToInt( abBuffer, fileSizeOffset );
            }
            // For example, 1200 words and 35 pages give the status "1200 words in 35 pages.".
            if ( (wws.dbhNumFiles > 0) && (dbhNumWords > 0) )
            {
                wws.Status.setText(new StringBuffer( String.valueOf( dbhNumWords ) ).append(
                                                   " words in ").append(wws.dbhNumFiles).append(" pages.").toString());
                headerValid = true;
            }
            if( ( len = infosBIR.read(abBuffer) ) == dbhHeaderSize )
            {
                dbhNumInfos = wws.charToInt( abBuffer, numItemsOffset );
                dbhInfosSize = wws.charToInt( abBuffer, fileSizeOffset );
            }
            // One slot per page. SearchEngine copies its hits here in the same order as the result
            // list rows.
            wws.aFileIds = new int[ wws.dbhNumFiles ];
            numFileIds = 0;

        } catch (IOException e)
        {
            System.err.println(e.toString());
        }
    }

    /**
     * Returns true only when all three files open and their headers have been read. On false, init
     * disables searching.
     */
    boolean read(URL docBase)
    {
        boolean readOk = false;

        try
        {
            urlf = new URL(docBase,"wwsfdb.dat" );
            isf = urlf.openStream();
            urlw = new URL(docBase, "wwswdb.dat");
            isw = urlw.openStream();
            urli = new URL(docBase, "wwsidb.dat");
            isi = urli.openStream();
            // The errors are reported in the order infos, files, words, so only the first failure
            // is shown.
            if( isi == null )
            {
                wws.Status.setText("Error opening wwsidb.dat!");
                wws.SearchButton.disable();
                wws.Display.disable();
            }
            else
            if( isf == null )
            {
                wws.Status.setText("Error opening wwsfdb.dat!");
                wws.SearchButton.disable();
                wws.Display.disable();
            }
            else
            if( isw == null )
            {
                wws.Status.setText("Error opening wwswdb.dat!");
                wws.SearchButton.disable();
                wws.Display.disable();
            }
            else
            {
                filesBIR = new DataInputStream(isf);
                wordsBIR = new DataInputStream(isw);
                infosBIR = new DataInputStream(isi);
            if( (wordsBIR != null) && (filesBIR != null) )
                {
                readFileHeader(); 
                readOk = true;
            }
            }
        } catch (IOException e)
        {
            System.err.println(e.toString());
            // closeAll only closes the wrappers, which are made after all three files open.
            try
            {
                if( isf != null )
                    isf.close();
                if( isw != null )
                    isw.close();
            } catch (IOException e2)
            {
            }
        }
        return readOk;
    }

    /**
     * Returns the page name stored at position fileId in the files body, or "Not Found" if reading
     * throws.
     */
    String getFileFromId( int fileId )
    {
        String s="Not Found";
        int index, count, currentId = 0, total = 0;
        boolean fDoneReading = false;
        int len;
        try
        {
            if( !filesRead )
            {
                // The buffer holds only the body after the header, so its size is dbhFilesSize -
                // 32.
                wws.abFileBuffer = new byte[ dbhFilesSize-dbhHeaderSize ];
                len = 0;
                while( !fDoneReading )
                {
                    // A single read may return fewer bytes than asked, so reading continues at
                    // offset total until the body is full or the stream ends.
                    len = filesBIR.read(wws.abFileBuffer, total, (dbhFilesSize-dbhHeaderSize)-total );
                    if( len <= 0 ) break;
                    total += len;
                    if( total >= (dbhFilesSize - dbhHeaderSize) ) break;
                }
                len = total;
                filesRead = true;
            }
            else
                len = dbhFilesSize-dbhHeaderSize;
            index = 0;
            int saveIndex = 0;
            // Ids are zero-based positions in a run of zero-terminated names. For the body
            // "a.htm\0b.htm\0", id 0 leaves saveIndex at 0 and gives "a.htm", while id 1 passes
            // the first terminator and gives "b.htm". Scanning stops if index reaches len.
            while( currentId != fileId )
            {
                while( wws.abFileBuffer[index] != 0 && index < len ) index++;
                saveIndex = index+1;
                if( index == len ) break;
                if( wws.abFileBuffer[index] == 0 )
                {
                    currentId++;
                    index++;
                }
            }
            count=0;
            // The first pass only measures the name, so that abName can be sized exactly before
            // the second pass copies it.
            while( wws.abFileBuffer[saveIndex+count] != 0 && saveIndex+count < len )
                count++;
            byte abName[] = new byte[count];
            count=0;
            while( wws.abFileBuffer[saveIndex+count] != 0 && saveIndex+count < len )
            {
                abName[count] = wws.abFileBuffer[saveIndex+count];
                count++;
            }
            // The bytes are decoded with the platform's default charset.
            s = new String(abName);

        } catch (IOException e)
        {
            System.err.println(e.toString());
        }
        return s;
    }

    /**
     * This uses the same layout and lookup as getFileFromId, but on the info file, with its own
     * cache in wws.abInfoBuffer. It runs on the search thread, so a load that a stopped search
     * left part done goes on from infosTotal.
     */
    String getInfoFromId( int fileId )
    {
        String s="Not Found";
        int index, count, currentId = 0, total = 0;
        boolean fDoneReading = false;
        int len;
        try
        {
            if( !infosRead )
            {
                // An existing buffer is kept so that bytes from an interrupted load are not lost.
                if( wws.abInfoBuffer == null )
                    wws.abInfoBuffer = new byte[ dbhInfosSize-dbhHeaderSize ];
                total = infosTotal;
                len = 0;
                while( !fDoneReading )
                {
                    len = infosBIR.read(wws.abInfoBuffer, total, (dbhInfosSize-dbhHeaderSize)-total );
                    if( len <= 0 ) break;
                    total += len;
                    // Updated after each chunk, so a stop between reads leaves an accurate resume
                    // offset.
                    infosTotal = total;
                    if( total >= (dbhInfosSize - dbhHeaderSize) ) break;
                }
                len = total;
                infosRead = true;
            }
            else
                len = dbhInfosSize-dbhHeaderSize;

            index = 0;
            int saveIndex = 0;
            while( currentId != fileId )
            {
                while( wws.abInfoBuffer[index] != 0 && index < len ) index++;
                saveIndex = index+1;
                if( index == len ) break;
                if( wws.abInfoBuffer[index] == 0 )
                {
                    currentId++;
                    index++;
                }
            }
            count=0;
            while( wws.abInfoBuffer[saveIndex+count] != 0 && saveIndex+count < len )
                count++;
            byte abName[] = new byte[count];
            count=0;
            while( wws.abInfoBuffer[saveIndex+count] != 0 && saveIndex+count < len )
            {
                abName[count] = wws.abInfoBuffer[saveIndex+count];
                count++;
            }
            s = new String(abName);

        } catch (IOException e)
        {
            System.err.println(e.toString());
        }
        return s;
    }

}
