package com.lanviro.britneyspearsbestmusicoffline;

/**
 * One track of a playlist. fileName names its downloaded copy, and is empty until there is one.
 */
public class AudioItem {
    public String title;
    public String description;
    public String url;
    public String fileName = "";
    public String type;

    public AudioItem(String title, String description, String url, String type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }
}
