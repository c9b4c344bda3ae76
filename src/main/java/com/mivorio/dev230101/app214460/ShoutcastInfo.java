/*
 * Holds listener counts, bitrate and current song of a stream server, built by parse from the
 * server's statistics page or taken as the shared empty instance.
 */
package com.mivorio.dev230101.app214460;

/**
 * Statistics of a SHOUTcast-style stream server, as its /7.html page gives them.
 */
public class ShoutcastInfo {

    /**
     * All counts zero and an empty title; because it is shared, callers must not change its
     * package-visible fields.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int onlineStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    /**
     * Shared instance that stands for no statistics.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a /7.html page, whose body is one line "current,status,peak,max,unique,bitrate,song
     * title"; the song title may hold commas. For example {@code <body>3,1,5,32,4,128,Song</body>}
     * gives 3 current listeners, online. Gives null when the page is not of that form.
     */
    static ShoutcastInfo parse(String html) {
        // Tags are stripped and the text is split into at most seven fields, so commas inside the
        // song title stay in the last field: "3,1,5,32,4,128,A, B" gives the title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.onlineStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    String getSongTitle() {
        return songTitle;
    }
}
