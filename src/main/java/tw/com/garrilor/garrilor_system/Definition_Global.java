/*
 * Keeps three strings in static fields that every screen and the bridge share for the life of the
 * process; each is null until set, and reads and writes go straight to the field without locking.
 */
package tw.com.garrilor.garrilor_system;

/**
 * App-wide values. The session is handed over by the portal's login through the JS bridge
 * (SendToJS); the page is the portal page that WebActivity opens when the rental screen closes;
 * the token is the Firebase push token.
 */
public class Definition_Global {

    private static String session;
    private static String page;
    private static String token;

    public static String getSession() {
        return session;
    }

    public static void setSession(String strSession) {
        session = strSession;
    }

    public static String getPage() {
        return page;
    }

    public static void setPage(String strPage) {
        page = strPage;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String strToken) {
        token = strToken;
    }
}
