/*
 * Checks three low-level rules on an applet loaded by TestHost over the sample index in site/: how
 * getWordVectors splits a query into terms and separator tokens, how charToInt reads four bytes
 * into an int, and how the database maps a page id to its path and title.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the jobs rest on: how a query is split into terms, how the index files' ints are
 * decoded, and how a page id finds its name and its title.
 */
public class IndexRulesTest
{
    @Test
    public void getWordVectorsSplitsAndLowercasesTheQuery() throws Exception
    {
        SearchEngine engine = new SearchEngine(new TestHost("site").load());
        assertEquals(Arrays.asList("cat", "dog"), engine.getWordVectors("Cat DOG"));
        // Each leading or repeated space yields a "*" token ahead of the next word.
        assertEquals(Arrays.asList("*", "cat", "*", "dog"), engine.getWordVectors(" cat  dog"));
        assertEquals(Arrays.asList("cat", SearchEngine.AND, "dog"), engine.getWordVectors("Cat\tDOG"));
        assertEquals(Arrays.asList("a", SearchEngine.OR, "b", SearchEngine.OR, "c"), engine.getWordVectors("a\nb\rc"));
        assertEquals(Arrays.asList(), engine.getWordVectors(""));
    }

    @Test
    public void charToIntIsLittleEndianWithASignedTopByte() throws Exception
    {
        WWSearch wws = new TestHost("site").load();
        // Offset 1 skips the 9, so the value is 0x10 + 0x27 * 256 = 16 + 9984 = 10000.
        assertEquals(10000, wws.charToInt(new byte[] { 9, 0x10, 0x27, 0, 0 }, 1));
        assertEquals(255, wws.charToInt(new byte[] { (byte) 0xff, 0, 0, 0 }, 0));
        // A set high bit in the last byte makes the result negative.
        assertEquals(Integer.MIN_VALUE, wws.charToInt(new byte[] { 0, 0, 0, (byte) 0x80 }, 0));
        assertEquals(-1, wws.charToInt(new byte[] { -1, -1, -1, -1 }, 0));
    }

    @Test
    public void pageNamesAndTitlesAreFoundByIdFirstAndLast() throws Exception
    {
        Database database = new TestHost("site").load().database;
        assertEquals("/site/docs/pets.htm", database.getFileFromId(2));
        assertEquals("/site/docs/cat.htm", database.getFileFromId(0));
        assertEquals("Cat and Dog", database.getInfoFromId(2));
        assertEquals("The Cat", database.getInfoFromId(0));
    }
}
