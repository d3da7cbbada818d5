package app.browser;

/**
 * The FTP server profile in use (Globals.currentBookmark): the server list (page 61446) draws the
 * selected profile in the favourite style when it is one.
 */
public final class Bookmark {
    private final boolean favorite;

    public Bookmark(boolean loggedIn) {
        this.favorite = loggedIn;
    }

    public final boolean isFavorite() {
        return favorite;
    }
}
