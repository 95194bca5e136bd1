// Stand-in for the web runtime's UI client (the runtime is not rebuilt): XWalkView reports the page
// load's start and stop here.
package org.xwalk.core;

public class XWalkUIClient {

    public enum LoadStatus {
        FINISHED, FAILED, CANCELLED
    }

    public XWalkUIClient(XWalkView view) {
    }

    public void onPageLoadStarted(XWalkView view, String url) {
    }

    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    }
}
