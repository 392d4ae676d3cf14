/*
 * Runs one query on its own thread. run takes the text given to Initialize, and findWords splits
 * it with getWordVectors. findWords then scans every record of the words body against each term
 * and collects the distinct page ids listed for any term. For each hit it adds the page's info
 * from Database.getInfoFromId to the result list and stores the id in wws.aFileIds at the same
 * row, which is how Display later finds the page. The words body is read once into abWordsBuffer
 * and kept, since WWSearch reuses one SearchEngine.
 */
import java.io.IOException;
import java.util.Vector;

public class SearchEngine implements Runnable
{
	/**
	 * Operator codes that getWordVectors stores as Integer objects. findWords skips them.
	 */
	static final int OR = 0;
	static final int AND = 1;
	static final int NOT = 2;
	WWSearch wws;
	String searchWord;
    /**
     * Words body after its 32-byte header, loaded on the first search and then reused.
     */
    byte abWordsBuffer[];
    /**
     * Bytes of abWordsBuffer filled so far.
     */
    int wordsTotal;
	SearchEngine( WWSearch wwsSrch )
	{
		wws = wwsSrch;
        wws.Status.setText("Search Init:");
	}

	void Initialize( String search )
	{
		searchWord = search;
	}

	/**
	 * Setting wws.searching to true makes startStopSearch take its stop branch. That branch
	 * restores the "Search" label, clears the flag and calls stopSearch on the search thread,
	 * which is this one, as run's last step.
	 */
	public void run()
	{
        wws.Status.setText(new StringBuffer( "searching for " ).append( searchWord).toString());
		findWords( searchWord );
		wws.searching = true;
		wws.startStopSearch();
	}

	/**
	 * Each record in the words body is a 4-byte size, a zero-terminated word, a 4-byte page count
	 * and that many 4-byte page ids. Reading stops at a size of 0 or at the end of the buffer.
	 */
	void findWords( String searchItem )
	{
		int index, index2, count, numFiles = 0;
		byte abWord[] = new byte[2048];
		int total = 0;
		int numFileHits = 0;
		int aFileIds[] = new int[ wws.dbhNumFiles ];

		int fileId = 0,  rec_size = 0;
		boolean bSearching = true;
		boolean fDoneReading = false;
        // Only an empty query gives an empty vector. A query of one space gives ["*"] and still
        // scans.
        Vector wv = getWordVectors( searchItem );
		if( wv.isEmpty() )
			return;
		total = 0;
		index = 0;
		String searchWord;
		byte abSearchWord[];
		int len;
        count = 0;
        total = 0;
		try
		{
            if( !wws.database.wordsRead )
            {
                // A search stopped while loading leaves the stream part read, so the next one goes
                // on from wordsTotal in the same buffer.
                if( abWordsBuffer == null )
                    abWordsBuffer = new byte[ wws.database.dbhWordsSize - wws.database.dbhHeaderSize ];
                total = wordsTotal;
                len = 0;
                while( !fDoneReading )
                {
                    len = wws.database.wordsBIR.read(abWordsBuffer, total, (wws.database.dbhWordsSize - wws.database.dbhHeaderSize)-total );
                    if( len <= 0 ) break;
                    total += len;
                    wordsTotal = total;
                    if( total >= (wws.database.dbhWordsSize - wws.database.dbhHeaderSize) ) break;
                }
                wws.database.wordsRead = true;
            }
            else
            {
                // The body is already in memory, so len and total are both taken as its full size.
                len = wws.database.dbhWordsSize - wws.database.dbhHeaderSize;
                total = wws.database.dbhWordsSize - wws.database.dbhHeaderSize;
            }
			if( len > 0 )
			{

				while( bSearching )
				{
					if( index >= total )
					{
						bSearching = false;
					}
					else
					{
						rec_size = wws.charToInt( abWordsBuffer, index );
						// rec_size is added only after this skip, so it counts the bytes that
						// follow the size field.
						index += 4;	//record size field
						if( rec_size == 0 || index >= total  )
							bSearching = false;
					}
					if( !bSearching )
						break;
					int wordLen = 0;
					// The copy runs to the stored word's terminator. Each stored word, with its
					// terminator, has to fit in the 2048-byte abWord.
					for( index2=0; abWordsBuffer[index2 + index] != 0; index2++ )
                        abWord[index2] = abWordsBuffer[index2 + index];
					abWord[index2] = 0;
					wordLen = index2;
					// Steps past the terminator, so index + index2 now points at the page count.
					index2++;
					//Check through each of the words that were submitted for searching
					for( int wIndex=0; wIndex < wv.size(); wIndex++)
                        {
						// Operators (Integer entries) are skipped, so every term adds its pages.
						if( !( wv.elementAt( wIndex ) instanceof String ) )
							continue;
						searchWord = (String) wv.elementAt( wIndex );
						searchWord.toLowerCase();
						abSearchWord = searchWord.getBytes();
						int searchLen = searchWord.length();
						// For example, the term "cat" is compared only with stored words of 3
						// bytes, and then byte by byte.
						if( wordLen == searchLen )	//first check for length
						{
							int i;
							for( i=0; (i < wordLen) && (abSearchWord[i] != 0 )&& (abSearchWord[i] == abWord[i]); i++)
									;
							if( i == wordLen )
							{
								boolean bFileIdSaved = false;
								// The count is followed by the page ids, each read 4 bytes apart
								// from index + index2.
								numFiles = wws.charToInt( abWordsBuffer, index+index2 );
								index2 += 4;
								for( i=0; i < numFiles; i++ )
								{
									// skip file ids already collected
									fileId = wws.charToInt( abWordsBuffer, (i*4)+index2+index );
									bFileIdSaved = false;
									// Linear check against the hits so far, so a page found
									// through two terms is listed once.
									for( int iii=0; iii < numFileHits; iii++ )
									{
										if( aFileIds[ iii ] == fileId )
										{
											bFileIdSaved = true;
											break;
										}
									}

									if( !bFileIdSaved )
                                        {
										aFileIds[ numFileHits ] = fileId;
										numFileHits++;
									}
								}
							}
						}
					}
					// Moves to the next record whether or not the word matched.
					index += rec_size;
				}
			}
			else
            {
				bSearching = false;
            }
			wws.database.numFileIds = total;
			// Row i of the list and wws.aFileIds[i] describe the same page, which
			// Display_MouseClicked relies on.
			for( index=0; index < numFileHits; index++ )
			{
				wws.pages.add( wws.database.getInfoFromId(aFileIds[ index]) );
				wws.aFileIds[index] = aFileIds[index];
			}
            if( numFileHits > 0 )
               	wws.Display.enable();
			if( numFileHits == 0 )
            {
				// this.searchWord is the whole query text. The local searchWord only holds the
				// last term compared.
				wws.Status.setText(new StringBuffer( String.valueOf( this.searchWord ) ).append(
                                                   " not found.").toString());
            }
			else
            {
				wws.Status.setText(new StringBuffer( String.valueOf( this.searchWord ) ).append(
					" is in ").append( String.valueOf(numFileHits)).append(" page(s)").toString());
		    }
        }
            catch (IOException e)
            {
                // Any IOException ends the search and leaves the results gathered so far unshown.
                System.err.println(e.toString());
                wws.Status.setText("Error reading wwswdb.dat!");
            }
        }

    /**
     * Splits the query on space, tab, LF and CR, and lowercases each word. A space after a word
     * only ends it. A space with no word before it adds a separate "*". A tab adds AND, and LF
     * or CR adds OR. For example, "Cat dog" gives ["cat", "dog"] and "cat\tdog" gives ["cat",
     * AND, "dog"].
     */
    Vector getWordVectors( String search )
        {
		Vector wordVector = new Vector();
		String delimiters = " \t\n\r";
		int index;
		int start = 0;
		int posn;
		// For example, "a\t\tb" gives ["a", AND, AND, "b"], and "  cat" gives ["*", "*", "cat"].
		for( posn=0; posn < search.length(); )
		{
			index = delimiters.indexOf( search.charAt(posn) );
			if( index >= 0 )
			{
				if(posn - start > 0 )
				{
					String keyword = search.substring(start, posn).toLowerCase();
					if( index == 0 )
					{
						// Setting -1 makes the switch below match no case, so nothing follows the
						// word.
						index = -1;
					}
					wordVector.addElement( keyword );
				}
				switch( index )
					{
					case 0:
						wordVector.addElement( "*" );
						break;
					case 1:
					case 4:
						wordVector.addElement( new Integer( AND ) );
						break;
					case 2:
					case 3:
						wordVector.addElement( new Integer( OR ) );
						break;
					case 5:
						wordVector.addElement( new Integer( NOT ) );
						break;
					}
				// The next word begins after this delimiter, so a run of delimiters produces no
				// empty words.
				start = posn + 1;
			}
			posn++;
		}
		// Adds the last word, which has no delimiter after it.
		if(posn - start > 0 )
		{
			String keyword = search.substring(start, posn).toLowerCase();
			wordVector.addElement( keyword );
		}
		return wordVector;
	}
}
