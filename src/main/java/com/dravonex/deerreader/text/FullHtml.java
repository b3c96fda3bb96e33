package com.dravonex.deerreader.text;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;

import com.dravonex.deerreader.images.AsyncImageSpan;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns article HTML into styled text on top of {@link Html}:
 * <ul>
 * <li>each &lt;img&gt; becomes an {@link AsyncImageSpan} with an empty placeholder, for the view
 * to load later by its source URL;</li>
 * <li>a YouTube iframe/embed/object, or a &lt;video&gt; with a poster, becomes its thumbnail as an
 * AsyncImageSpan flagged as a video thumbnail, linked to the video;</li>
 * <li>each &lt;a href&gt; becomes a clickable link, and a mailto: link an {@link EmailSpan}.</li>
 * </ul>
 * The result is always a Spannable, never null.
 */
public class FullHtml {

    /**
     * Tells which image is the article's header image, which the reader already shows above the
     * text.
     */
    public interface ImageGetter {
        boolean isFirstImage(String source);
    }

    /**
     * Tags that need the HTML rewritten before {@link Html} reads it. Html ignores the first four,
     * and would show the contents of script and style as text.
     */
    private static final String[] REWRITE_TAGS = {
            "<iframe", "<embed", "<object", "<video", "<script", "<style"
    };

    /**
     * The 11-character video id in embed, old flash, watch and short YouTube URLs.
     */
    private static final Pattern YOUTUBE_ID = Pattern.compile(
            "(?:youtube(?:-nocookie)?\\.com/(?:embed/|v/|watch\\?(?:.*&)?v=)|youtu\\.be/)"
                    + "([A-Za-z0-9_-]{11})");

    private FullHtml() {
    }

    /**
     * Same as {@link #fromHtml(String, ImageGetter, Html.TagHandler)} with no header image and no
     * tag handler. Titles and names go through here; a null source gives empty text.
     */
    public static Spanned fromHtml(String source) {
        return fromHtml(source, null, null);
    }

    /**
     * @param source      The HTML. Null gives empty text.
     * @param imageGetter Says which image is the header image, or null for none. A header image
     *                    at the very start of the text is dropped, with the blank lines after it;
     *                    elsewhere it stays like any other image.
     * @param tagHandler  Passed on to {@link Html} for tags it does not know, or null.
     * @return A SpannableStringBuilder, so it can be cast to Spannable.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String source, ImageGetter imageGetter,
                                   Html.TagHandler tagHandler) {
        if (source == null) {
            return new SpannableStringBuilder();
        }

        // Thumbnail URLs that stand for videos, filled in while rewriting.
        final Set<String> videoThumbnails = new HashSet<>();
        if (needsRewrite(source)) {
            source = rewrite(source, videoThumbnails);
        }

        final Spanned spanned = Html.fromHtml(source, PLACEHOLDER_GETTER, tagHandler);
        final SpannableStringBuilder text = spanned instanceof SpannableStringBuilder
                ? (SpannableStringBuilder) spanned : new SpannableStringBuilder(spanned);

        if (imageGetter != null) {
            dropLeadingHeaderImage(text, imageGetter);
        }
        replaceImageSpans(text, videoThumbnails);
        replaceLinkSpans(text);
        trimTrailingWhitespace(text);
        return text;
    }

    /**
     * Every image starts as a transparent, zero-size placeholder. It takes no room until the view
     * swaps in the loaded picture, and one that is never loaded stays invisible.
     */
    private static final Html.ImageGetter PLACEHOLDER_GETTER = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            return newPlaceholder();
        }
    };

    private static Drawable newPlaceholder() {
        final Drawable placeholder = new ColorDrawable(Color.TRANSPARENT);
        placeholder.setBounds(0, 0, 0, 0);
        return placeholder;
    }

    private static boolean needsRewrite(String source) {
        final String lower = source.toLowerCase(Locale.US);
        for (String tag : REWRITE_TAGS) {
            if (lower.contains(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces video embeds with a linked thumbnail image, drops other embeds, scripts and
     * styles, and returns the new HTML. The thumbnail URLs are added to videoThumbnails.
     */
    private static String rewrite(String source, Set<String> videoThumbnails) {
        final Document doc = Jsoup.parseBodyFragment(source);
        doc.outputSettings().prettyPrint(false);
        doc.select("script, style").remove();

        for (Element embed : doc.select("iframe, embed, object, video")) {
            // An embed inside an object that was already replaced is no longer in the document.
            if (embed.ownerDocument() == null) {
                continue;
            }
            final String[] video = findVideo(embed);
            if (video != null) {
                final Element link = doc.createElement("a").attr("href", video[1]);
                link.appendElement("img").attr("src", video[0]);
                // A block of its own, as the embed was.
                final Element block = doc.createElement("div").appendChild(link);
                embed.replaceWith(block);
                videoThumbnails.add(video[0]);
            } else if (embed.tagName().equals("iframe") || embed.tagName().equals("embed")) {
                // Html would skip the tag anyway, but show an iframe's fallback text.
                embed.remove();
            } else {
                // An object or video keeps its fallback content, often a download link.
                embed.select("param, source, track").remove();
                embed.unwrap();
            }
        }
        return doc.body().html();
    }

    /**
     * @return {thumbnail URL, video URL}, or null when the element is not a video this class
     * knows how to show.
     */
    private static String[] findVideo(Element embed) {
        if (embed.tagName().equals("video")) {
            final String poster = embed.attr("poster");
            String src = embed.attr("src");
            if (src.isEmpty()) {
                final Element sourceTag = embed.selectFirst("source[src]");
                src = sourceTag != null ? sourceTag.attr("src") : "";
            }
            return poster.isEmpty() || src.isEmpty() ? null : new String[]{poster, src};
        }

        // An object names its movie in data, in a movie param, or in an embed inside it.
        String src = embed.hasAttr("src") ? embed.attr("src") : embed.attr("data");
        if (src.isEmpty() && embed.tagName().equals("object")) {
            final Element movie = embed.selectFirst("param[name=movie]");
            final Element inner = embed.selectFirst("embed[src]");
            if (movie != null) {
                src = movie.attr("value");
            } else if (inner != null) {
                src = inner.attr("src");
            }
        }
        final Matcher m = YOUTUBE_ID.matcher(src);
        if (!m.find()) {
            return null;
        }
        final String id = m.group(1);
        return new String[]{"https://img.youtube.com/vi/" + id + "/hqdefault.jpg",
                "https://www.youtube.com/watch?v=" + id};
    }

    /**
     * Removes the header image when nothing but white space comes before it, together with the
     * white space after it, so the text does not open with an empty gap under the header.
     */
    private static void dropLeadingHeaderImage(SpannableStringBuilder text,
                                               ImageGetter imageGetter) {
        ImageSpan first = null;
        for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
            if (first == null || text.getSpanStart(span) < text.getSpanStart(first)) {
                first = span;
            }
        }
        if (first == null || first.getSource() == null) {
            return;
        }
        final int start = text.getSpanStart(first);
        for (int i = 0; i < start; i++) {
            if (!isWhitespace(text.charAt(i))) {
                return;
            }
        }
        if (!imageGetter.isFirstImage(first.getSource())) {
            return;
        }
        int end = text.getSpanEnd(first);
        while (end < text.length() && isWhitespace(text.charAt(end))) {
            end++;
        }
        text.removeSpan(first);
        text.delete(0, end);
    }

    /**
     * Swaps each ImageSpan from Html for an AsyncImageSpan over the same character. An image
     * without a source cannot be loaded, so it is removed with its character.
     */
    private static void replaceImageSpans(SpannableStringBuilder text,
                                          Set<String> videoThumbnails) {
        for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
            final String src = span.getSource();
            final int start = text.getSpanStart(span);
            final int end = text.getSpanEnd(span);
            text.removeSpan(span);
            if (src == null || src.trim().isEmpty()) {
                text.delete(start, end);
            } else {
                text.setSpan(new AsyncImageSpan(span.getDrawable(), src,
                        videoThumbnails.contains(src)), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Swaps each URLSpan from Html for the app's link span over the same text. Links that go
     * nowhere (empty, in-page anchors, javascript:) are dropped and leave plain text.
     */
    private static void replaceLinkSpans(SpannableStringBuilder text) {
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            final String url = span.getURL() == null ? "" : span.getURL().trim();
            final int start = text.getSpanStart(span);
            final int end = text.getSpanEnd(span);
            final int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            if (start >= end || url.isEmpty() || url.startsWith("#")
                    || url.toLowerCase(Locale.US).startsWith("javascript:")) {
                continue;
            }
            text.setSpan(newLinkSpan(url), start, end, flags);
        }
    }

    /**
     * A mailto: URL opens a mail, any other URL the link (in the app's browser or another app).
     */
    private static Object newLinkSpan(String url) {
        if (url.regionMatches(true, 0, "mailto:", 0, 7)) {
            String address = url.substring(7);
            // Any ?subject=... part is left out.
            final int query = address.indexOf('?');
            if (query >= 0) {
                address = address.substring(0, query);
            }
            return new EmailSpan(Uri.decode(address));
        }
        return new CustomURLSpan(url);
    }

    private static void trimTrailingWhitespace(SpannableStringBuilder text) {
        int end = text.length();
        while (end > 0 && isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        text.delete(end, text.length());
    }

    private static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || c == '\u00A0';
    }
}
