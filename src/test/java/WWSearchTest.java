/*
 * Drives the applet as its host and user would, loading it through TestHost and dispatching
 * synthetic mouse and action events straight to its components. Searches run off the calling
 * thread, so the helpers wait for the search button's label to return to Search before reading the
 * result list and status. stallOnce wraps one index stream so that a reader blocks mid-read until
 * it is interrupted, which lets the Stop test end a search at a known point.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Drives WWSearch as its host and its user do: init through TestHost over the sample index in
 * site/, then clicks and Enter sent to the applet's own components.
 */
public class WWSearchTest
{
    static void click(Component c)
    {
        // A single left click at (5, 5), handed by dispatchEvent to the component's listeners on
        // this thread rather than through the event queue.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
    }

    static void enter(WWSearch wws, String query)
    {
        // The field is filled first so the applet finds the query there as well as in the event's
        // command.
        wws.searchText.setText(query);
        wws.searchText.dispatchEvent(new ActionEvent(wws.searchText, ActionEvent.ACTION_PERFORMED, query));
    }

    /** The button reads Stop while a search runs and Search again once it has filled the list. */
    static void awaitSearchEnd(WWSearch wws) throws InterruptedException
    {
        // Up to 500 polls of 10 ms, about five seconds, before the assert below fails.
        for (int i = 0; i < 500 && !wws.SearchButton.getLabel().equals("Search"); i++)
            Thread.sleep(10);
        assertEquals("Search", wws.SearchButton.getLabel());
    }

    static WWSearch searched(TestHost host, String query) throws InterruptedException
    {
        WWSearch wws = host.load();
        enter(wws, query);
        awaitSearchEnd(wws);
        return wws;
    }

    @Test
    public void initOpensTheIndexFromTheCodeBase() throws Exception
    {
        WWSearch wws = new TestHost("site").load();
        assertEquals("14 words in 3 pages.", wws.Status.getText());
        assertTrue(wws.SearchButton.isEnabled());
        assertFalse(wws.Display.isEnabled());

        // With site/docs as the code base, init finds no index and leaves Search disabled.
        WWSearch noIndex = new TestHost("site/docs").load();
        assertFalse(noIndex.SearchButton.isEnabled());
    }

    @Test
    public void searchListsTheTitlesOfThePagesThatHoldTheWord() throws Exception
    {
        WWSearch wws = searched(new TestHost("site"), "Dog");
        assertArrayEquals(new String[] { "The Dog", "Cat and Dog" }, wws.pages.getItems());
        assertEquals("Dog is in 2 page(s)", wws.Status.getText());
        assertTrue(wws.Display.isEnabled());

        wws.searchText.setText("zebra");
        click(wws.SearchButton);
        awaitSearchEnd(wws);
        assertEquals(0, wws.pages.getItemCount());
        assertEquals("zebra not found.", wws.Status.getText());
        assertFalse(wws.Display.isEnabled());

        // An empty query needs no wait: the label already reads Search and the status is cleared
        // when the click returns.
        wws.searchText.setText("");
        click(wws.SearchButton);
        assertEquals("Search", wws.SearchButton.getLabel());
        assertEquals("", wws.Status.getText());
    }

    @Test
    public void aQueryOfSeveralWordsListsThePagesOfEachWordOnce() throws Exception
    {
        WWSearch wws = searched(new TestHost("site"), "cat dog");
        // Pages of each word are listed in word order, and Cat and Dog, which holds both words,
        // appears once.
        assertArrayEquals(new String[] { "The Cat", "Cat and Dog", "The Dog" }, wws.pages.getItems());
        assertEquals("cat dog is in 3 page(s)", wws.Status.getText());

        enter(wws, "cat\tdog");
        awaitSearchEnd(wws);
        assertArrayEquals(new String[] { "The Cat", "Cat and Dog", "The Dog" }, wws.pages.getItems());
    }

    /**
     * Hands on the real stream 10 bytes a read, but the first read past the start waits until its
     * thread is stopped.
     */
    static DataInputStream stallOnce(DataInputStream real, CountDownLatch reading, Thread[] reader)
    {
        return new DataInputStream(new InputStream() {
            boolean stalled;
            public int read() throws IOException
            {
                return real.read();
            }
            public int read(byte[] b, int off, int len) throws IOException
            {
                // A nonzero offset marks a read that continues filling a buffer, so the stall
                // lands partway through a search rather than on its first read.
                if (!stalled && off > 0)
                {
                    stalled = true;
                    reader[0] = Thread.currentThread();
                    reading.countDown();
                    // Nothing counts this latch down, so only an interrupt ends the wait, and the
                    // read then carries on.
                    try { new CountDownLatch(1).await(); } catch (InterruptedException e) { }
                }
                // The 10-byte cap makes longer reads span several calls, which is what produces a
                // call with a nonzero offset.
                return real.read(b, off, Math.min(len, 10));
            }
        });
    }

    @Test
    public void searchButtonStopsARunningSearchAndTheNextOneGoesOnLoading() throws Exception
    {
        // Runs once with the words stream stalled and once with the titles stream.
        for (String file : new String[] { "words", "titles" })
        {
            WWSearch wws = new TestHost("site").load();
            CountDownLatch reading = new CountDownLatch(1);
            Thread[] reader = new Thread[1];
            if (file.equals("words"))
                wws.database.wordsBIR = stallOnce(wws.database.wordsBIR, reading, reader);
            else
                wws.database.infosBIR = stallOnce(wws.database.infosBIR, reading, reader);
            enter(wws, "dog");
            assertTrue(file, reading.await(5, TimeUnit.SECONDS));
            assertEquals("Stop", wws.SearchButton.getLabel());

            click(wws.SearchButton);
            // The label flips at once, and the reader, blocked where only an interrupt frees it,
            // must then end.
            assertEquals("Search", wws.SearchButton.getLabel());
            reader[0].join(5000);
            assertFalse(reader[0].isAlive());
            assertEquals(0, wws.pages.getItemCount());

            // The wrapper stalls only once, so this search over the same stream runs to the end.
            enter(wws, "dog");
            awaitSearchEnd(wws);
            assertArrayEquals(file, new String[] { "The Dog", "Cat and Dog" }, wws.pages.getItems());
        }
    }

    @Test
    public void displayShowsTheSelectedPageWithoutTheRootOnTheDocumentBase() throws Exception
    {
        TestHost host = new TestHost("site");
        host.params.put("root", "/site/");
        WWSearch wws = searched(host, "dog");
        // Row 1 is Cat and Dog, whose path /site/docs/pets.htm loses the root /site/ and leaves
        // docs/pets.htm to resolve on the document base.
        wws.pages.select(1);
        click(wws.Display);
        assertEquals(Arrays.asList("http://127.0.0.1:8000/docs/pets.htm"), host.shown);

        // The style parameter becomes the target passed along with the URL.
        host.params.put("style", "_blank");
        wws.pages.select(0);
        // An action event on the list, as a double-click makes, displays the selected page too.
        wws.pages.dispatchEvent(new ActionEvent(wws.pages, ActionEvent.ACTION_PERFORMED, "The Dog"));
        assertEquals("http://127.0.0.1:8000/docs/dog.htm _blank", host.shown.get(1));

        TestHost noRoot = new TestHost("site");
        wws = searched(noRoot, "dog");
        wws.pages.select(0);
        click(wws.Display);
        // Without a root, the whole path resolves on the document base.
        assertEquals(Arrays.asList("http://127.0.0.1:8000/site/docs/dog.htm"), noRoot.shown);
    }

    @Test
    public void helpShowsTheHelpPageOnTheCodeBase() throws Exception
    {
        TestHost host = new TestHost("site");
        click(host.load().Help);
        assertEquals(Arrays.asList(host.codeBase + "WWSHelp.htm"), host.shown);
    }

    static Thread idleThread()
    {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("WWSearch"))
                return t;
        return null;
    }

    @Test
    public void hostStartStopAndDestroy() throws Exception
    {
        WWSearch wws = new TestHost("site").load();
        wws.start();
        Thread first = idleThread();
        assertTrue(first.isAlive());
        wws.stop();
        first.join(5000);
        assertFalse(first.isAlive());

        wws.start();
        Thread second = idleThread();
        // A second start makes a new thread rather than reviving the stopped one.
        assertTrue(second != first && second.isAlive());
        wws.stop();
        wws.destroy();
        // After destroy, all three index streams throw on read, so destroy must have closed them.
        assertThrows(IOException.class, () -> wws.database.wordsBIR.read());
        assertThrows(IOException.class, () -> wws.database.filesBIR.read());
        assertThrows(IOException.class, () -> wws.database.infosBIR.read());
    }
}
