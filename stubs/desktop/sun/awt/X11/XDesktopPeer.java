/*
 * A stand-in for the JDK's Linux desktop peer, patched into java.desktop with --patch-module (see
 * README). The JDK's peer opens URLs through GTK, which blocks when called from the JavaFX thread.
 * This one only browses: it hands the URL to the program that MINONOR_BROWSER names. Every other
 * action is unsupported.
 */
package sun.awt.X11;

import java.awt.Desktop;
import java.awt.peer.DesktopPeer;
import java.io.File;
import java.io.IOException;
import java.net.URI;

public class XDesktopPeer implements DesktopPeer {
    /**
     * Always true here, whatever libraries are present; the JDK peer reports support only after
     * its GTK libraries load.
     */
    static boolean isDesktopSupported() {
        return true;
    }

    @Override
    public boolean isSupported(Desktop.Action action) {
        return action == Desktop.Action.BROWSE;
    }

    @Override
    public void browse(URI uri) throws IOException {
        String browser = System.getenv("MINONOR_BROWSER");
        if (browser == null || browser.isBlank()) throw new IOException("MINONOR_BROWSER is not set");
        new ProcessBuilder(browser, uri.toString()).inheritIO().start();
    }

    @Override
    public void open(File file) {
        throw unsupported();
    }

    @Override
    public void edit(File file) {
        throw unsupported();
    }

    @Override
    public void print(File file) {
        throw unsupported();
    }

    @Override
    public void mail(URI mailtoURL) {
        throw unsupported();
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("The desktop peer stand-in only browses");
    }
}
