/*
 * Applet front end for a page search. init lays out a query field, a result list, a status label
 * and Search, Display and Help buttons, then opens the index through Database and enables Search
 * only if that succeeds. Clicking Search or pressing Enter goes through startStopSearch, which
 * either starts a SearchEngine thread via doSearch or stops the running one. The engine fills the
 * list and aFileIds row for row. Display or a double click maps the selected row to a page name
 * through Database.getFileFromId and opens it in the browser.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;

public class WWSearch extends Applet implements Runnable
{
    /**
     * Page count from the files header. It sizes both aFileIds arrays.
     */
    protected int dbhNumFiles;
    protected Database database;
    /**
     * Thread currently running searchEngine, or null.
     */
    private Thread  searchIt;
    /**
     * Idle thread created by start that runs run().
     */
    private Thread doIt;

     /**
      * Sends each click to a handler chosen by the component that was clicked.
      */
     static class SymMouse extends MouseAdapter
    {
    private WWSearch owner;
        public void mouseClicked(MouseEvent event)
        {
        Object object = event.getSource();
        if (object == owner.SearchButton) {
            owner.Search_MouseClicked(event, object);
        } else if (object == owner.Display) {
            owner.Display_MouseClicked(event);
        } else if (object == owner.Help) {
            owner.Help_MouseClicked(event);
        }
        }
	SymMouse(WWSearch owner)
	{
	    this.owner = owner;
	}
    }

    /**
     * Handles Enter in the query field and the list's action event, which AWT List fires on a
     * double click.
     */
    class SymAction
	implements ActionListener
    {
	public void actionPerformed(ActionEvent event)
	{
	    Object object = event.getSource();
	    if (object == searchText) {
		search_EnterHit(event);
	    } else if (object == pages) {
		pages_DblClicked(event);
	    }
	}
    }

    String labelNamesSearch = "Search";
    String labelNamesStop   = "Stop";

    public SearchEngine searchEngine;
    /**
     * Ends the run loop. It is set to true only when init cannot read the database.
     */
    private boolean gameOver;
    /**
     * True while a search is running. startStopSearch flips it, and SearchEngine.run forces it
     * back so that it ends in the stop branch.
     */
    protected boolean   searching = false;
    /**
     * Name and info bodies that Database loads once and keeps here.
     */
    protected byte abFileBuffer[];
    protected byte abInfoBuffer[];
    /**
     * Page id for each result row, filled by SearchEngine.
     */
    protected int aFileIds[]; 

    Panel mainPanel;
    TextField searchText;
    List pages;
    Label  Status;
    Button SearchButton;
    Button Display;
    Label  label1;
    Button Help;
    /**
     * Creates the idle thread only if none exists. stop clears it, so the next start makes a new
     * one.
     */
    public void start()
    {
	    if (doIt == null)
	    {
			doIt = new Thread(this, "WWSearch");
            doIt.start();
        }
	}

    /**
     * Both threads are halted with Thread.stop and forgotten. A search stopped mid-load resumes
     * from its saved offsets later.
     */
    public void stop()
    {
        if (searchIt != null)
        {
            searchIt.stop();
            searchIt = null;
        }
        if( doIt != null )
        {
            doIt.stop();
                    doIt=null;
                }
    }

    /**
     * Closes the three index streams if init created the database.
     */
    public void destroy()
    {
        if( database != null )
            database.closeAll();
    }

    /**
     * Does no work and only polls gameOver every 250 ms. If init failed, gameOver is already true
     * and the thread ends at once.
     */
    public void run()
    {
        while( !gameOver )
        {
            try
            {
                Thread.sleep(250);
            } catch( InterruptedException e )
            {
            }
        }
    }

    public String getAppletInfo()
    {
        return "WWSearch by Example Software";
    }

    /**
     * Builds the user interface and opens the search database.
     */
    public void init()
    {
	    setLayout(new BorderLayout(0,0));
	    setSize(434,314);
	    // {{FOREGROUND(&H000000)}}
	    setForeground(new Color(0));
	    // {{BACKGROUND(&HC0C0C0)}}
	    setBackground(new Color(12632256));
	    mainPanel = new java.awt.Panel();
	    GridBagLayout gridBagLayout;
	    gridBagLayout = new GridBagLayout();
	    mainPanel.setLayout(gridBagLayout);
	    mainPanel.setBounds(0,0,434,314);
	    // {{FOREGROUND(&H000000)}}
	    mainPanel.setForeground(new Color(0));
	    add("Center", mainPanel);
	    searchText = new java.awt.TextField();
	    searchText.setBounds(62,1,371,23);
	    searchText.setFont(new Font("Dialog", Font.BOLD, 12));
	    // {{BACKGROUND(&HFFFFFF)}}
	    searchText.setBackground(new Color(16777215));
	    {
            GridBagConstraints constraintsSearchText = new GridBagConstraints();
            // Row 0: the query field takes columns 1 to 7, next to the label in column 0, and
            // weightx 10 gives it most of the extra width.
            constraintsSearchText.gridx = 1;
            constraintsSearchText.gridy = 0;
            constraintsSearchText.gridwidth = 7;
            constraintsSearchText.weightx = 10.0D;
            constraintsSearchText.fill = java.awt.GridBagConstraints.BOTH;
            constraintsSearchText.insets = new Insets(1,1,1,1);
            ((GridBagLayout) mainPanel.getLayout()).setConstraints(searchText, constraintsSearchText);
            mainPanel.add(searchText);
	    }
	    pages = new java.awt.List(4);
	    pages.setBounds(1,26,432,237);
	    pages.setFont(new Font("Dialog", Font.BOLD, 12));
	    // {{BACKGROUND(&HFFFFFF)}}
	    pages.setBackground(new Color(16777215));
	    {
            GridBagConstraints constraintsPages = new GridBagConstraints();
            // Rows 1 to 4 across all 8 columns. weighty 1 makes the list take the extra height.
            constraintsPages.gridx = 0;
            constraintsPages.gridy = 1;
            constraintsPages.gridwidth = 8;
            constraintsPages.gridheight = 4;
            constraintsPages.weightx = 1.0D;
            constraintsPages.weighty = 1.0D;
            constraintsPages.fill = java.awt.GridBagConstraints.BOTH;
            constraintsPages.insets = new Insets(1,1,1,1);
            ((GridBagLayout) mainPanel.getLayout()).setConstraints(pages, constraintsPages);
            mainPanel.add(pages);
	    }
	    Status = new java.awt.Label(" ");
	    Status.setBounds(1,265,432,23);
	    // {{BACKGROUND(&HC0C0C0)}}
	    Status.setBackground(new Color(12632256));
	    {
            GridBagConstraints constraintsStatus = new GridBagConstraints();
            constraintsStatus.gridx = 0;
            // Row 5 holds the status line, across the full width.
            constraintsStatus.gridy = 5;
            constraintsStatus.gridwidth = 8;
            constraintsStatus.weightx = 1.0D;
            constraintsStatus.fill = java.awt.GridBagConstraints.BOTH;
            constraintsStatus.insets = new Insets(1,1,1,1);
            ((GridBagLayout) mainPanel.getLayout()).setConstraints(Status, constraintsStatus);
            mainPanel.add(Status);
	    }
	    SearchButton = new java.awt.Button();
	    SearchButton.setLabel("Search");
	    SearchButton.setBounds(4,290,53,23);
	    // {{FOREGROUND(&H000000)}}
	    SearchButton.setForeground(new Color(0));
	    // {{BACKGROUND(&HC0C0C0)}}
	    SearchButton.setBackground(new Color(12632256));
	    {
            GridBagConstraints constraintsSearchButton = new GridBagConstraints();
            constraintsSearchButton.gridx = 0;
            // Row 6 holds the buttons at columns 0, 2 and 4, each two cells wide.
            constraintsSearchButton.gridy = 6;
            constraintsSearchButton.gridwidth = 2;
            constraintsSearchButton.fill = java.awt.GridBagConstraints.NONE;
            constraintsSearchButton.insets = new Insets(1,0,1,0);
            ((GridBagLayout) mainPanel.getLayout()).setConstraints(SearchButton, constraintsSearchButton);
            mainPanel.add(SearchButton);
	    }
	    Display = new java.awt.Button();
	    Display.setLabel("Display");
	    Display.setBounds(61,290,55,23);
	    // {{BACKGROUND(&HC0C0C0)}}
	    Display.setBackground(new Color(12632256));
	    {
            GridBagConstraints constraintsDisplay = new GridBagConstraints();
            constraintsDisplay.gridx = 2;
            constraintsDisplay.gridy = 6;
            constraintsDisplay.gridwidth = 2;
            constraintsDisplay.fill = java.awt.GridBagConstraints.NONE;
            constraintsDisplay.insets = new Insets(1,0,1,0);
            ((GridBagLayout) mainPanel.getLayout()).setConstraints(Display, constraintsDisplay);
            mainPanel.add(Display);
	    }
	    label1 = new java.awt.Label(" Search:");
	    label1.setBounds(1,1,59,23);
	    label1.setFont(new Font("Dialog", Font.PLAIN, 12));
	    {
            GridBagConstraints constraintsLabel1 = new GridBagConstraints();
            constraintsLabel1.gridx = 0;
            constraintsLabel1.gridy = 0;
            constraintsLabel1.fill = java.awt.GridBagConstraints.NONE;
            constraintsLabel1.insets = new Insets(1,1,1,1);
            ((GridBagLayout) mainPanel.getLayout()).setConstraints(label1, constraintsLabel1);
            mainPanel.add(label1);
	    }
	    Help = new java.awt.Button();
	    Help.setLabel("Help");
	    Help.setBounds(119,290,40,23);
	    // {{BACKGROUND(&HC0C0C0)}}
	    Help.setBackground(new Color(12632256));
	    {
            GridBagConstraints constraintsHelp = new GridBagConstraints();
            constraintsHelp.gridx = 4;
            constraintsHelp.gridy = 6;
            constraintsHelp.gridwidth = 2;
            constraintsHelp.fill = java.awt.GridBagConstraints.NONE;
            constraintsHelp.insets = new Insets(1,3,1,0);
            ((GridBagLayout) mainPanel.getLayout()).setConstraints(Help, constraintsHelp);
            mainPanel.add(Help);
	    }
	    searchText.requestFocus();
        // Both buttons stay disabled until the database has been read.
        Display.disable();
        SearchButton.disable();
		gameOver = false;
        database = new Database(this);
        // Data files are resolved against the code base, while pages shown by Display are resolved
        // against the document base.
        boolean headerRead = database.read(getCodeBase() );
		if( headerRead )
            SearchButton.enable();
		else
        {
		    // Setting gameOver makes the idle thread started by start() return at once.
		    gameOver = true;
			SearchButton.disable();
			Display.disable();
        }
	    // Listeners are added only after the database read, so no search can start while the read
	    // is still in progress.
	    SymMouse aSymMouse = new SymMouse(this);
	    SearchButton.addMouseListener(aSymMouse);
	    Display.addMouseListener(aSymMouse);
	    Help.addMouseListener(aSymMouse);
        pages.addMouseListener(aSymMouse);
	    SymAction lSymAction = new SymAction();
	    searchText.addActionListener(lSymAction);
	    pages.addActionListener(lSymAction);
    }

    void Help_MouseClicked(MouseEvent event)
        {
        URL url;
        String bs;
        try {
            // The help page sits beside the applet code. The "style" parameter, when given, is
            // passed as showDocument's target window name.
            url = new URL( getCodeBase(), "WWSHelp.htm" );
            if(( url != null ) )
            {
                bs = getParameter("style");
                if( bs == null )
                    getAppletContext().showDocument(url);
                else
                    getAppletContext().showDocument(url,bs);
            }
        } catch (MalformedURLException  e)
        {
        }
}

/**
 * Opens the page for the selected row. When the stored name starts with the "root" parameter, in
 * any letter case, that prefix is removed so the rest resolves against the document base. For
 * example, root "/site/" turns "/site/docs/a.htm" into "docs/a.htm".
 */
void Display_MouseClicked(MouseEvent event)
{
        URL    url=null;
	String name,root,link,bs;
        int    i;
	URL    db;
        if( pages != null )
        {
	    i = pages.getSelectedIndex();
	    if( i != -1 )
	    {
		// Row i maps to aFileIds[i], which findWords filled in the same order as the list.
		name = database.getFileFromId(aFileIds[i]);
		if( name != null )
		{
		    // remove the root path
		    root=getParameter("root");
		    if( root != null )
		    {
			link = name;
			link = link.toLowerCase();
			if( link.startsWith( root.toLowerCase() ) )
			    name = name.substring( root.length() );
		    }
		    // create the URL
		    db = getDocumentBase();
                    try {
			url = new URL(db, name );
			if(( url != null ) )
			{
			    bs = getParameter("style");
			    if( bs == null )
				getAppletContext().showDocument(url);
			    else
				getAppletContext().showDocument(url,bs);
			}
			else
			    Status.setText(new StringBuffer( name ).append(
				    " not loaded").toString());
            } catch (MalformedURLException  e)
            {
            }
        }
    }
    }
	}


/**
 * Clearing the status first means a new search or a stop starts with an empty status line.
 */
void Search_MouseClicked(MouseEvent event, Object object)
{
        Status.setText("");
	startStopSearch();
}

    /**
     * Expects a non-empty query. An empty field does nothing.
     */
    public void doSearch()
    {
		String searchItem = searchText.getText();
		if( searchItem.length() > 0 )
		{
			SearchButton.setLabel( labelNamesStop );
			Status.setText(new StringBuffer( "Searching for" ).append( searchItem ).toString());
			pages.removeAll();
            Display.disable();
						// Only one search thread runs at a time, so any earlier one is halted
						// before the new one starts.
						if( searchIt != null )
						{
							searchIt.stop();
							searchIt = null;
						}
						// The engine is created once and reused, so its loaded words buffer and
						// resume offset carry over to later searches.
						if( searchEngine==null)
							searchEngine = new SearchEngine( this );
						searchEngine.Initialize( searchItem );
						searchIt = new Thread( searchEngine, "SearchEngine" );
						searchIt.start();
					}
				}

    public void stopSearch()
    {
        if( searchIt != null )
            {
            searchIt.stop();
            searchIt = null;
        }
    }

/**
 * Decodes 4 little-endian unsigned bytes starting at index. For example, bytes 44, 1, 0, 0 give 44
 * + 1*256 = 300. A top byte of 128 or more gives a negative int, and index+3 must lie inside
 * intBuf.
 */
public int charToInt( byte intBuf[], int index )
{
    int ch1,ch2,ch3,ch4;
    ch1 = intBuf[index+3];
    // Java bytes are signed, so adding 256 maps -128..-1 to 128..255.
    if( ch1 < 0 )
        ch1 += 256;
    ch2 = intBuf[index+2];
    if( ch2 < 0 )
        ch2 += 256;
    ch3 = intBuf[index+1];
    if( ch3 < 0 )
        ch3 += 256;
    ch4 = intBuf[index];
    if( ch4 < 0 )
        ch4 += 256;
    return (ch1<<24) + (ch2<<16) + (ch3<<8) + ch4 ;
}

/**
 * Toggles between searching and idle. When stopping it resets the label before halting the thread.
 */
void startStopSearch()
{
    if( searching )
		{
			searching = false;
			SearchButton.setLabel( labelNamesSearch );
			stopSearch();
    } else
    {
        String searchItem = searchText.getText();

        if( searchItem.length() > 0 )
        {
            searching = true;
            SearchButton.setLabel( labelNamesStop );
            doSearch();
        }
	}
}

    void search_EnterHit(ActionEvent event)
{
        Status.setText("");
	startStopSearch();
}

void pages_DblClicked(ActionEvent event)
{
	// Display_MouseClicked never reads its event, so null is passed.
	Display_MouseClicked(null);
}

}
