/*
 * Builds the request URLs for the server's pages from a query kind by joining a host prefix, a
 * page path and, for some pages, the current session ID. All state is static and shared across the
 * process: host names, login and session fields, and an ad bit mask. The URL builder reads
 * kWEBPREFIX, kTellURL, sessionID and sessionTimeStamp each time it is called, so any change to
 * them shows up in later URLs. kIndexURL is the exception: it is fixed once, when the class is
 * initialized.
 */
package com.calladex.thechannermusictv;

public class WebSessionController
{
	
	 /**
	  * Every kind of server request the class can name. HTTP_QUERY_LOGIN and HTTP_QUERY_SUBMIT
	  * have no case in constructHTTPQuery, so they fall through to its default branch.
	  */
	 public enum Http_Query_Types
	    {
	        HTTP_QUERY_CHECK_VERSION,
	        HTTP_QUERY_INDEX,
	        HTTP_QUERY_LOGIN,
	        HTTP_QUERY_LOGOUT,
	        HTTP_QUERY_VOTE_CHANNEL,
	        HTTP_QUERY_USER_BEHAVIOUR,
	        HTTP_QUERY_SEARCH,
	        HTTP_QUERY_MANAGE_FAVS,
	        HTTP_QUERY_PROFILE,
	        HTTP_QUERY_HELP,
	        HTTP_QUERY_NEWS,
	        HTTP_QUERY_FILTER,
	        HTTP_QUERY_TOPTV,
	        HTTP_QUERY_SMALL_FAVS,
	        HTTP_QUERY_CONTACT,
	        HTTP_QUERY_INTERNAL,
	        HTTP_QUERY_TVLIST,
	        HTTP_QUERY_TVLIST_BY_AZ,
	        HTTP_QUERY_TVLIST_BY_TOPTV,
	        HTTP_QUERY_TVLIST_BY_COUNTRY,
	        HTTP_QUERY_TVLIST_BY_LANGUAGE,
	        HTTP_QUERY_TVLIST_BY_FAVS,
	        HTTP_QUERY_TVLIST_BY_CATEGORY,
	        HTTP_QUERY_TAGS,
	        HTTP_QUERY_CHANNEL_STATE,
	        HTTP_QUERY_MONITOR,
	        HTTP_QUERY_INTERNAL_DATA_ZAPPING,
	        HTTP_QUERY_CHANNEL_ACTION,
	        HTTP_QUERY_POST_COMMENT,
	        HTTP_QUERY_CONTACT_FORM,
	        HTTP_QUERY_MUSIC_AD,
	        HTTP_QUERY_SHARE,
	        HTTP_QUERY_UPDATE_LOCATION,
	        HTTP_QUERY_PROFILE_CHANGES,
	        HTTP_QUERY_RECOVER_PASSWORD,
	        HTTP_QUERY_SUBMIT_SIGNUP,
	        HTTP_QUERY_SUBMIT,
	        HTTP_QUERY_TVLIST_BY_NEW,
	        HTTP_QUERY_TVLIST_BY_ERROR,
	        HTTP_QUERY_TVLIST_BY_INACTIVE
	    };
	    
	    /**
	     * Final copy of the starting web prefix. kWEBPREFIX below starts with the same value but
	     * can be reassigned.
	     */
	    public static final String kDefaultWEBPREFIX ="http://mtell.streamhost.example/";
	    /**
	     * Not final, so reassigning it changes every later version-check URL.
	     */
	    public static String kTellURL ="http://tell.streamhost.example/do.php";
	    
		public static final String kDefaultSOCKETNAME = "mtell.streamhost.example";
	    
	    /**
	     * Mutable counterpart of kDefaultSOCKETNAME, holding the same host at start.
	     */
	    public static String kSOCKETNAME = "mtell.streamhost.example";
	    /**
	     * Prefix for every page URL except the version check and the default case. It ends with a
	     * slash, so page names are appended directly.
	     */
	    public static String kWEBPREFIX  = "http://mtell.streamhost.example/";
	       
		/**
		 * Evaluated once during static initialization, after kWEBPREFIX above has its value. Later
		 * reassignments of kWEBPREFIX do not reach this field, unlike HTTP_QUERY_INDEX, which
		 * reads the prefix on every call.
		 */
		public static final String kIndexURL = WebSessionController.kWEBPREFIX+"i-index.php";

		
		/**
		 * Each flag is a distinct bit, so flags can be OR-ed into adsDisplay. For example,
		 * ADS_LAUNCH | ADS_TVLISTS = 1 + 4 = 5, while ADS_NONE (0) means no bit is set.
		 */
		static final int ADS_NONE = 0;
	    static final int ADS_LAUNCH = (1<<0);
	    static final int ADS_VIDEO = (1<<1);
	    static final int ADS_TVLISTS = (1<<2);
	    static final int ADS_PREROLL = (1<<3);
	    
	    
	    /**
	     * Process-wide login and session state, starting as null or false. sessionID and
	     * sessionTimeStamp are read directly into the query strings below.
	     */
	    static String userName = null;
	    static String sessionTimeStamp = null;
	    static String email = null;
	    static String userID = null;
	    static String userPassword = null;
	    static String sessionID = null;
	    static boolean rememberCredentials = false;
	    static boolean randomChannel = false;
	    static boolean userIsLoggedIn = false;
	    
	    /**
	     * Bit mask built from the ADS_ flags, starting with none set.
	     */
	    static int adsDisplay = ADS_NONE;
	    
	    /**
	     * Maps a query kind to its URL by string concatenation in a switch. Each case sets retVal
	     * and breaks, and the only exit is the single return at the end.
	     */
	    public static String constructHTTPQuery(Http_Query_Types queryType)
	    {
	        String retVal = null;
	        // A switch on an enum throws NullPointerException when queryType is null, so callers
	        // must pass a real value.
	        switch (queryType)
	        {
		        case HTTP_QUERY_CHECK_VERSION:
	            {
	                // With sessionTimeStamp "123", this yields kTellURL + "?ac=sys&c=cpv&tst=123".
	                // Java concatenation turns a null timestamp into the text "null".
	                retVal =   kTellURL + "?ac=sys&c=cpv"   +"&tst="+ sessionTimeStamp;
	                break;
	            }
	            case HTTP_QUERY_INDEX:
	            {
	                retVal = kWEBPREFIX + "i-index.php";
	                break;
	            }
	            case HTTP_QUERY_LOGOUT:
	            {
	                retVal = kWEBPREFIX + "logout.php";
	                break;
	            }
	            case HTTP_QUERY_VOTE_CHANNEL:
	            {
	                // no URL for this query, null is returned
	                break;
	            }
	            case HTTP_QUERY_USER_BEHAVIOUR:
	            {
	                // no URL for this query, null is returned
	                break;
	            }
	            case HTTP_QUERY_SEARCH:
	            {
	                retVal = kWEBPREFIX + "i-search.php" + "?sid=" +sessionID;
	                break;
	            }
	            case HTTP_QUERY_MANAGE_FAVS:
	            {
	                retVal = kWEBPREFIX + "setting-favs.php" ;
	                break;
	            }
	            case HTTP_QUERY_PROFILE:
	            {
	                retVal = kWEBPREFIX + "i-profile.php" + "?sid=" +sessionID;
	                break;
	            }
	            case HTTP_QUERY_HELP:
	            {
	                retVal = kWEBPREFIX + "i-tips.php" ;
	                break;
	            }
	            case HTTP_QUERY_NEWS:
	            {
	                retVal = kWEBPREFIX + "i-news.php" ;
	                break;
	            }
	            case HTTP_QUERY_FILTER:
	            {
	                retVal = kWEBPREFIX + "i-filter.php" + "?sid=" +sessionID;
	                break;
	            }
	            case HTTP_QUERY_TOPTV:
	            {
	                retVal = kWEBPREFIX + "i-premium.php" + "?sid=" +sessionID;
	                break;
	            }
	            case HTTP_QUERY_SMALL_FAVS:
	            {
	                retVal = kWEBPREFIX + "i-favs_small.php?sid=" +sessionID;
	                break;
	            }
	            case HTTP_QUERY_CONTACT:
	            {
	                retVal = kWEBPREFIX + "i-contact.php" + "?sid=" + sessionID;
	                break;
	            }
	            case HTTP_QUERY_INTERNAL:
	            {
	                retVal = kWEBPREFIX + "internal-data.php" ;
	                break;
	            }
	            case HTTP_QUERY_TVLIST:
	            {
	                // Produces exactly the same URL as HTTP_QUERY_FILTER.
	                retVal = kWEBPREFIX + "i-filter.php" + "?sid=" +sessionID ;
	                break;
	            }
	            case HTTP_QUERY_TVLIST_BY_AZ:
	            {
	                // The TVLIST_BY_ variants select a list through a single flag parameter set to
	                // 1 and carry no sid.
	                retVal = kWEBPREFIX + "i-filter.php"  +"?az=1" ;
	                break;
	            }
	            case HTTP_QUERY_TVLIST_BY_TOPTV:
	            {
	                retVal = kWEBPREFIX + "i-filter.php" + "?toptv=1";
	                break;
	            }
	            case HTTP_QUERY_TVLIST_BY_COUNTRY:
	            {
	                retVal = kWEBPREFIX + "i-filter.php" + "?country=1";
	                break;
	            }
	            case HTTP_QUERY_TVLIST_BY_LANGUAGE:
	            {
	                retVal = kWEBPREFIX + "i-filter.php" + "?language=1";
	                break;
	            }
	            case HTTP_QUERY_TVLIST_BY_FAVS:
	            {
	                retVal = kWEBPREFIX + "i-filter.php" + "?favs=1";
	                break;
	            }
	            case HTTP_QUERY_TVLIST_BY_CATEGORY:
	            {
	                retVal = kWEBPREFIX + "i-filter.php" + "?category=1";
	                break;
	            }
	            case HTTP_QUERY_TAGS:
	            {
	                retVal = kWEBPREFIX + "i-tags.php" + "?sid=" + sessionID;
	                break;
	            }
	            case HTTP_QUERY_CHANNEL_STATE:
	            {
	                retVal = kWEBPREFIX + "channel_state.php";
	                break;
	            }
	            case HTTP_QUERY_MONITOR:
	            {
	                retVal = kWEBPREFIX + "monitor.php";
	                break;
	            }
	            case HTTP_QUERY_INTERNAL_DATA_ZAPPING:
	            {
	                retVal = kWEBPREFIX + "internal-data.php" + "?zapping=1";
	                break;
	            }
	            case HTTP_QUERY_CHANNEL_ACTION:
	            {
	                retVal = kWEBPREFIX + "channel_action.php";
	                break;
	            }
	            case HTTP_QUERY_POST_COMMENT:
	            {
	                // The URL ends with an empty cid parameter, so any text the caller appends
	                // becomes its value. For example, appending "42" gives "...&large=1&cid=42".
	                retVal = kWEBPREFIX + "i-post_comment.php?sid="+sessionID+"&large=1&cid=";
	                break;
	            }
	            case HTTP_QUERY_CONTACT_FORM:
	            {
	                // Produces the same URL as HTTP_QUERY_CONTACT.
	                retVal = kWEBPREFIX + "i-contact.php?sid=" + sessionID;
	                break;
	            }
	            case HTTP_QUERY_MUSIC_AD:
	            {
	                retVal = kWEBPREFIX + "i-music_ad.php" ;
	                break;
	            }
	            case HTTP_QUERY_SHARE:
	            {
	                retVal = kWEBPREFIX + "i-share.php" ;
	                break;
	            }
	            case HTTP_QUERY_UPDATE_LOCATION:
	            {
	                retVal = kWEBPREFIX + "set-location.php" ;
	                break;
	            }
	            case HTTP_QUERY_PROFILE_CHANGES:
	            {
	                retVal = kWEBPREFIX + "profile_changes.php" ;
	                break;
	            }
	            case HTTP_QUERY_RECOVER_PASSWORD:
	            {
	                retVal = kWEBPREFIX + "request_reset_password.php" ;
	                break;
	            }
	            case HTTP_QUERY_SUBMIT_SIGNUP:
	            {
	                retVal = kWEBPREFIX + "i-submitsignup.php" ;
	                break;
	            }
	            case HTTP_QUERY_TVLIST_BY_NEW:
	            {
	                // These three cases use admin_ flags on the same filter page.
	                retVal = kWEBPREFIX + "i-filter.php"  +"?admin_new=1" ;
	                break;
	            }
	            case HTTP_QUERY_TVLIST_BY_ERROR:
	            {
	                retVal = kWEBPREFIX + "i-filter.php"  +"?admin_error=1" ;
	                break;
	            }
	            case HTTP_QUERY_TVLIST_BY_INACTIVE:
	            {
	                retVal = kWEBPREFIX + "i-filter.php"  +"?admin_inactive=1" ;
	                break;
	            }
	            // Reached by HTTP_QUERY_LOGIN and HTTP_QUERY_SUBMIT. The bare host has no trailing
	            // slash and is not built from kWEBPREFIX, so reassigning the prefix does not
	            // change it.
	            default:
	            {
	                retVal = "http://streamhost.example";
	                break;
	            }
	        }
	        
	        // Returns null only for HTTP_QUERY_VOTE_CHANNEL and HTTP_QUERY_USER_BEHAVIOUR; every
	        // other kind yields a non-null string.
	        return retVal;
	    }


}
