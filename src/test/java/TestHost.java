import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A small applet host for the tests. Its code base is the folder it is given, its
 * document base is the one that site/wwsearch.jnlp gives, parameters come from a map, and each
 * showDocument call is recorded as "url" or "url target".
 */
class TestHost implements AppletStub, AppletContext
{
    final URL codeBase;
    final URL documentBase = new URL("http://127.0.0.1:8000/");
    final Map<String, String> params = new HashMap<>();
    final List<String> shown = new ArrayList<>();

    TestHost(String folder) throws MalformedURLException
    {
        codeBase = new File(folder).getAbsoluteFile().toURI().toURL();
    }

    /** Hands the applet its stub and calls init, as the host does before showing it. */
    WWSearch load()
    {
        WWSearch wws = new WWSearch();
        wws.setStub(this);
        wws.init();
        return wws;
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return documentBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    public void showDocument(URL url) { shown.add(url.toString()); }
    public void showDocument(URL url, String target) { shown.add(url + " " + target); }
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return null; }
    public void showStatus(String status) { }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
}
