package com.melvitra.ovchip.data;

import org.jsoup.nodes.Document;

import java.util.HashMap;
import java.util.Map;

/**
 * One session on the card site: its cookies, the page last read and whether the login succeeded.
 */
public class OvSession {
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) OVChip";

    private final HashMap<String, String> cookies = new HashMap<>();
    private Document document;
    private String sessionId;
    private boolean loggedIn = false;

    /**
     * Adds the given cookies, replacing those with the same name.
     */
    public void putCookies(Map<String, String> newCookies) {
        cookies.putAll(newCookies);
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getUserAgent() {
        return USER_AGENT;
    }
}
