package app.browser;

/**
 * Whether the login to the FTP server profile in use succeeded (Globals.ftpLogin, made from
 * FtpClient.login when connecting): the server list (page 61446) draws the selected profile in
 * style 8 when it did, in style 7 otherwise.
 */
public final class FtpLogin {
    private final boolean loggedIn;

    public FtpLogin(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public final boolean isLoggedIn() {
        return loggedIn;
    }
}
