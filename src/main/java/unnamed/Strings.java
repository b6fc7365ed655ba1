/*
 * Holds the application's user-facing text and a table for turning HTML character entities into
 * characters. htmlEntities is a flat array read in steps of three: the replacement text, then the
 * numeric reference without its ampersand and semicolon, then the named reference. A reference
 * found at index i, in either form, has its text at the start of that triple. Several triples
 * share the same replacement text, so mapping text back to a reference is not one to one. The
 * message fields are public, static and not final, so any class can replace them at run time, and
 * later reads see the new value.
 */
package unnamed;

/**
 * User interface strings and HTML character entities.
 */
public final class Strings {

    /** Contains character entities in style &amp;#168; and &amp;copy; format to convert to string constants. */
    public static final String[] htmlEntities = new String[]{

        // Basic entities.
        "\"", "#34", "quot",
        "'", "#39", "apos",
        "\"", "#147", "ldquo",
        "\"", "#148", "rdquo",
        "'", "#145", "lsquo",
        "*", "#149", "bull",
        "-", "#150", "ndash",
        "-", "#151", "mdash",
        "™", "#153", "trade",
        "'", "#146", "rsquo",
        "<", "#139", "lsaquo",
        ">", "#155", "rsaquo",
        "&", "#38", "amp",
        "<", "#60", "lt",
        ">", "#62", "gt",
        " ", "#160", "nbsp",

        // Latin-1 entities.
        "¡", "#161", "iexcl",
        "¢", "#162", "cent",
        "£", "#163", "pound",
        "¤", "#164", "curren",
        "¥", "#165", "yen",
        "¦", "#166", "brvbar",
        "§", "#167", "sect",
        "¨", "#168", "uml",
        "©", "#169", "copy",
        "ª", "#170", "ordf",
        "«", "#171", "laquo",
        "¬", "#172", "not",
        "\u00ad", "#173", "shy",
        "®", "#174", "reg",
        "¯", "#175", "macr",
        "°", "#176", "deg",
        "±", "#177", "plusmn",
        "²", "#178", "sup2",
        "³", "#179", "sup3",
        "´", "#180", "acute",
        "µ", "#181", "micro",
        "¶", "#182", "para",
        "·", "#183", "middot",
        "Œ", "#140", "OElig",
        "œ", "#156", "oelig",
        "¸", "#184", "cedil",
        "¹", "#185", "sup1",
        "º", "#186", "ordm",
        "»", "#187", "raquo",
        "¼", "#188", "frac14",
        "½", "#189", "frac12",
        "¾", "#190", "frac34",
        "¿", "#191", "iquest",
        "×", "#215", "times",
        "÷", "#247", "divide",
        "À", "#192", "Agrave",
        "Á", "#193", "Aacute",
        "Â", "#194", "Acirc",
        "Ã", "#195", "Atilde",
        "Ä", "#196", "Auml",
        "Å", "#197", "Aring",
        "Æ", "#198", "AElig",
        "Ç", "#199", "Ccedil",
        "È", "#200", "Egrave",
        "É", "#201", "Eacute",
        "Ê", "#202", "Ecirc",
        "Ë", "#203", "Euml",
        "Ì", "#204", "Igrave",
        "Í", "#205", "Iacute",
        "Î", "#206", "Icirc",
        "Ï", "#207", "Iuml",
        "Ð", "#208", "ETH",
        "Ñ", "#209", "Ntilde",
        "Ò", "#210", "Ograve",
        "Ó", "#211", "Oacute",
        "Ô", "#212", "Ocirc",
        "Õ", "#213", "Otilde",
        "Ö", "#214", "Ouml",
        "Ø", "#216", "Oslash",
        "Ù", "#217", "Ugrave",
        "Ú", "#218", "Uacute",
        "Û", "#219", "Ucirc",
        "Ü", "#220", "Uuml",
        "Ý", "#221", "Yacute",
        "Þ", "#222", "THORN",
        "ß", "#223", "szlig",
        "à", "#224", "agrave",
        "á", "#225", "aacute",
        "â", "#226", "acirc",
        "ã", "#227", "atilde",
        "ä", "#228", "auml",
        "å", "#229", "aring",
        "æ", "#230", "aelig",
        "ç", "#231", "ccedil",
        "è", "#232", "egrave",
        "é", "#233", "eacute",
        "ê", "#234", "ecirc",
        "ë", "#235", "euml",
        "ì", "#236", "igrave",
        "í", "#237", "iacute",
        "î", "#238", "icirc",
        "ï", "#239", "iuml",
        "ð", "#240", "eth",
        "ñ", "#241", "ntilde",
        "ò", "#242", "ograve",
        "ó", "#243", "oacute",
        "ô", "#244", "ocirc",
        "õ", "#245", "otilde",
        "ö", "#246", "ouml",
        "ø", "#248", "oslash",
        "ù", "#249", "ugrave",
        "ú", "#250", "uacute",
        "û", "#251", "ucirc",
        "ü", "#252", "uuml",
        "ý", "#253", "yacute",
        "þ", "#254", "thorn",
        "ÿ", "#255", "yuml",
    };

    /** Strings for textual content meant for the user. */
    public static String msgPaused = "Paused";
    /**
     * The messages are plain text with no placeholders, so any names or numbers have to be joined
     * around them.
     */
    public static String msgBack = "Back";
    public static String msgUnknownResponse = "Unknown response.";
    /**
     * VideoScreen shows this when creating or starting a player throws MediaException.
     */
    public static String msgUnsupportedMedia = "Unsupported media";
    public static String msgNetworkError = "Network error.";
    /**
     * ConfirmForm and VideoScreen show this on the status line when an action throws anything
     * other than OutOfMemoryError.
     */
    public static String msgError = "Error";
    public static String msgDataError = "Data error. Cannot use persistent storage.";
    public static String msgSendSuccess = "Well done! Your message was sent.";
    public static String msgSendFailed = "Failed to send message...";
    public static String msgSending = "Sending...";
    public static String msgOutOfMemory = "Out of memory!";
    public static String msgAppOpened =  "Application opened (maybe on background).";
    /**
     * The trailing space lets text appended after it read as one sentence.
     */
    public static String msgOpenAppPrefix = "Please open application to ";
    /**
     * ConfirmForm labels its Yes and No commands with literal text, not msgYes and msgNo, so
     * changing these two fields does not relabel its buttons.
     */
    public static String msgYes = "Yes";
    public static String msgNo = "No";
    public static String msgOk = "Ok";
    public static String msgNoMoreNews = "No more fresh news.";
    public static String msgReady =  "Ready.";
    /**
     * VideoScreen.load adds a space and "media" to this, giving "Loading media" on the status
     * line.
     */
    public static String msgLoading = "Loading";
    public static String msgRefreshing = "Refreshing news...";
    public static String msgLoadingFeed = "Please wait, loading news feed.";
    public static String msgPleaseWait = "Please wait.";
    /**
     * The two farewell variants differ only in their final punctuation.
     */
    public static String msgSeeYouSoon = "See you soon.";
    public static String msgSeeYouSoonExclaim = "See you soon!";

    static {
        // Unused welcome text.
        (new String[1])[0] = "Welcome!";
    }
    public static String msgWebsiteOrRss = "Website or RSS address";
    /**
     * These four labels cover a feed's weighting, from showing less of it to showing all of it.
     */
    public static String msgShowLessFeed = "Show less this feed.";
    public static String msgShowMoreFeed = "Show more this feed.";
    public static String msgShowNoneFeed = "Show none of this feed.";
    public static String msgShowAllFeed = "Show all of this feed.";
    /**
     * Lines are separated by \n, with an empty line between topics. All parts are constant, so the
     * + joins still give a single string.
     */
    public static String msgTroubleshooting =
    "Troubleshooting for common problems.\n"
    +"\n"
    +"Developer name: Example Studio\n"
    +"Application name: NewsCloud\n"
    +"The version number: 2.0\n"
    +"\n"
    +"If NewsCloud cannot connect to internet.\n"
    +"Setup internet connection and try with browser that internet works.\n"
    +"\n"
    +"If NewsCloud still cannot connect although internet browser works.\n"
    +"Setup internet connection as default connection and setup Java apps to use the default connection.\n"
    +"\n"
    +"If NewsCloud requests permission to use network continuously.\n"
    +"Setup internet access permission to be asked only once.\n"
    +"\n"
    +"If NewsCloud cannot update to new version due to incorrect application file.\n"
    +"Remove NewsCloud and clear internet browser cache then restart phone and download jad. Sometimes it helps to download jar file instead of jad.\n"
    +"\n"
    +"If NewsCloud asks you to wait until it loads News.\n"
    +"Patience is a virtue. It may take over minute to load News on a slow mobile internet connection.\n"
    +"\n"
    +"If NewsCloud gets stuck or does not work fast enough.\n"
    +"Update software of your mobile.\n"
    +"\n"
    +"With compliments, Example Studio";
    /**
     * This is the question text for a reset confirmation; ConfirmForm trims any message it
     * receives and shows it under its fixed title.
     */
    public static String msgResetConfirm = "Are you sure to reset NewsCloud to default settings?";

    public static String msgNeedAds = "Need ads to keep it free.";
}
