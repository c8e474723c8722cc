package romupdate

import org.xmlpull.v1.XmlPullParser

/**
 * Moves a pull parser from tag to tag for the RUS config parsers.
 */
object XmlParserHelper {

    /**
     * Advances to the next start tag, or to the end of the document when none is left.
     */
    @JvmStatic
    fun readTags(parser: XmlPullParser) {
        do {
            parser.next()
        } while (parser.eventType != XmlPullParser.START_TAG && parser.eventType != XmlPullParser.END_DOCUMENT)
    }
}
