/*
 * Searches a public feed-lookup service for a keyword and turns its JSON answer into a list of
 * FeedInfo entries. findFeed fetches the response and walks it in a fixed field order, handing
 * each entry of the result array to parseFeedInfo, which keeps only the url, title and snippet.
 */
package com.dravonex.deerreader.syncutils;

import android.util.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class FeedFinder {
    public ArrayList<FeedInfo> findFeed(String keyword) throws IOException{
        ArrayList<FeedInfo> fi = new ArrayList<>();
        Document doc = Jsoup.connect("https://ajax.googleapis.com/ajax/services/feed/find")
                .data("v", "1.0").data("num", "100")
                .data("q", keyword).get();
        // Jsoup parses the reply as an HTML document, so the text of its children is taken to
        // recover the JSON string.
        String json = doc.children().text();
        JsonReader reader = new JsonReader(new InputStreamReader(
                new ByteArrayInputStream(json.getBytes()), "UTF-8"));
        reader.beginObject();
        reader.nextName(); //responseData
        reader.beginObject();
        //Skip the first string field of responseData
        reader.nextName();
        reader.nextString();
        // The next field must be the result array; these reads depend on that order, and a
        // response laid out differently makes the reader throw.
        reader.nextName();
        reader.beginArray();
        while (reader.hasNext()) {
            FeedInfo feedInfo = new FeedInfo();
            parseFeedInfo(feedInfo, reader);
            fi.add(feedInfo);
        }
        reader.close();
        return fi;
    }

    private static void parseFeedInfo(FeedInfo feedInfo, JsonReader reader) throws IOException {
        reader.beginObject();
        // Keys may come in any order here; unknown ones are skipped and a missing one leaves that
        // field null.
        while (reader.hasNext()) {
            String key = reader.nextName();
            if (key.equals("url")) {
                feedInfo.setUrl(reader.nextString());
            } else if (key.equals("title")) {
                feedInfo.setTitle(reader.nextString());
            } else if (key.equals("contentSnippet")) {
                feedInfo.setSnippet(reader.nextString());
            } else {
                //Skip unimportant values
                reader.skipValue();
            }
        }
        reader.endObject();
    }
}
