/*
 * Parses an RSS document with a streaming SAX handler into a Channel holding a title, a link, a
 * description and an array of RssItem. The handler counts element depth to tell channel fields
 * (depth 3, under rss/channel) from item fields (one level below the open item). It gathers each
 * item's image candidates and content:encoded while the item is open and settles them when the
 * item closes. The held channel is replaced only after the whole parse succeeds.
 */
package com.solrafen.norranex.rssfeeds;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An RSS 2.0 feed: {@link #parse(InputStream)} reads the document, {@link #getChannel()} gives its channel
 * and items. Item images come from Media RSS (media:content, media:thumbnail) or an image enclosure;
 * an item without a description takes its content:encoded.
 */
public class RSS {

    /**
     * Compared with the namespace URI that SAX reports, which SAX fills in only because the
     * factory is namespace-aware.
     */
    private static final String MEDIA_NS = "http://search.yahoo.com/mrss/";
    private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";

    private Channel channel = new Channel();

    public Channel getChannel() {
        return channel;
    }

    public void parse(InputStream input) throws IOException, SAXException, ParserConfigurationException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            // Stops the parser from reading external entities declared in the feed's DOCTYPE; a
            // parser that rejects either feature is used with its defaults.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
            // the platform parser may not support these features
        }
        SAXParser parser = factory.newSAXParser();
        FeedHandler handler = new FeedHandler();
        parser.parse(new InputSource(input), handler);
        // Reached only when parse did not throw, so a failed parse keeps the previous channel;
        // items stay in document order.
        channel = handler.channel;
        channel.items = handler.items.toArray(new RssItem[handler.items.size()]);
    }

    /**
     * The channel of a feed.
     */
    public static class Channel {
        private String title = "";
        private String link = "";
        private String description = "";
        private RssItem[] items = new RssItem[0];

        public String getTitle() {
            return title;
        }

        public String getLink() {
            return link;
        }

        public String getDescription() {
            return description;
        }

        public RssItem[] getItems() {
            return items;
        }
    }

    private static class FeedHandler extends DefaultHandler {
        private final Channel channel = new Channel();
        private final List<RssItem> items = new ArrayList<>();
        private final StringBuilder text = new StringBuilder();
        private RssItem item;
        private String encodedContent;
        private String thumbnail;
        private String enclosureImage;
        /**
         * depth counts the open elements, with rss at 1; itemDepth is the depth of the open item,
         * or -1 when none is open.
         */
        private int depth;
        private int itemDepth = -1;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            depth++;
            // Text is kept only from the last start or end tag, so an element's value is the text
            // right before its closing tag.
            text.setLength(0);
            String name = name(localName, qName);
            // An item nested inside an open item does not start a new one; it is handled as any
            // other child.
            if ("item".equals(name) && item == null) {
                item = new RssItem();
                itemDepth = depth;
                encodedContent = null;
                thumbnail = null;
                enclosureImage = null;
            } else if (item != null) {
                String url = attributes.getValue("url");
                String type = attributes.getValue("type");
                // The first image media:content wins; media:content, thumbnail and enclosure are
                // taken at any depth under the item, for example inside media:group.
                if (MEDIA_NS.equals(uri) && "content".equals(name) && url != null && item.getMediaContent().isEmpty()
                        && isImage(type, attributes.getValue("medium"))) {
                    item.setMediaContent(url);
                } else if (MEDIA_NS.equals(uri) && "thumbnail".equals(name) && url != null && thumbnail == null) {
                    thumbnail = url;
                } else if ("enclosure".equals(name) && url != null && type != null && type.startsWith("image/")
                        && enclosureImage == null) {
                    enclosureImage = url;
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String name = name(localName, qName);
            String value = text.toString().trim();
            if (item != null) {
                // The item itself is closing: for <rss><channel><item> this is depth 3, and the
                // item's fields close at depth 4.
                if (depth == itemDepth) {
                    // A non-empty description always wins over content:encoded, whatever their
                    // order in the item.
                    if (item.getDescription().isEmpty() && encodedContent != null) {
                        item.setDescription(encodedContent);
                    }
                    if (item.getMediaContent().isEmpty()) {
                        // The image is chosen in this order: media:content, then media:thumbnail,
                        // then an image enclosure, else "".
                        item.setMediaContent(thumbnail != null ? thumbnail : enclosureImage != null ? enclosureImage : "");
                    }
                    items.add(item);
                    item = null;
                    itemDepth = -1;
                } else if (depth == itemDepth + 1) {
                    if (CONTENT_NS.equals(uri) && "encoded".equals(name)) {
                        encodedContent = value;
                    } else if (uri == null || uri.isEmpty()) {
                        if ("title".equals(name)) {
                            item.setTitle(value);
                        } else if ("link".equals(name)) {
                            item.setLink(value);
                        } else if ("description".equals(name)) {
                            item.setDescription(value);
                        } else if ("pubDate".equals(name)) {
                            item.setPubDate(value);
                        }
                    }
                }
            } else if (depth == 3 && (uri == null || uri.isEmpty())) {
                // rss/channel/<element>
                if ("title".equals(name)) {
                    channel.title = value;
                } else if ("link".equals(name)) {
                    channel.link = value;
                } else if ("description".equals(name)) {
                    channel.description = value;
                }
            }
            // Cleared so that an enclosing element does not take its last child's text as its own.
            text.setLength(0);
            depth--;
        }

        private static String name(String localName, String qName) {
            // Without namespace processing the local name may be empty, so the qualified name,
            // prefix included, is used instead.
            return localName != null && !localName.isEmpty() ? localName : qName;
        }

        private static boolean isImage(String type, String medium) {
            if (medium != null) {
                return "image".equals(medium);
            }
            // A medium attribute decides on its own: medium="video" with type="image/jpeg" gives
            // false, and with neither attribute the content counts as an image.
            return type == null || type.startsWith("image/");
        }
    }
}
