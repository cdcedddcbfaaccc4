/*
 * Collects fixed strings for reporting screens, events and their properties as public static final
 * fields, so code that uses them spells each name the same way. The class holds no state and no
 * methods. The fields form two families: the plain SCREEN_, EVENT_, KEY_ and VALUE_ group, and the
 * SEGMENT_ and KEY_SEGMENT_ group. The CONTENT_TYPE_ and ACTION_ values close the file. Each field
 * is a compile-time constant, so Java copies its text into every class that reads it, and a
 * changed value reaches those classes only after they are recompiled.
 */
package com.garrilin.streannott.analytics;

/**
 * Only constants live here. The implicit public constructor can still create instances, but they
 * carry nothing, so read the fields through the class name.
 */
public class AnalyticsConstants {
    //region JumpKit constants

    public static final String SCREEN_SPLASH = "Splash";
    /**
     * Screen texts are display-style and may contain spaces, as in Social Login or My Profile.
     * String equality in Java is exact, so any comparison must match case and spacing to the
     * letter.
     */
    public static final String SCREEN_LOGIN = "Login";
    public static final String SCREEN_SOCIAL_LOGIN = "Social Login";
    public static final String SCREEN_REGISTER = "Register";
    public static final String SCREEN_LANGUAGES = "Languages";
    public static final String SCREEN_MY_PROFILE = "My Profile";
    public static final String SCREEN_SETTINGS = "Settings";
    public static final String SCREEN_TERMS_OF_USE = "Terms of Use";
    public static final String SCREEN_CHAT = "Chat";
    public static final String SCREEN_PLAYER = "Player";
    public static final String SCREEN_MENU = "Menu";
    public static final String SCREEN_MAIN_LAYOUT = "MainLayout";
    public static final String SCREEN_MAIN_SUB_LAYOUT = "MainLayout";
    public static final String SCREEN_EPG = "EPG";
    public static final String SCREEN_WEB = "Web";
    public static final String SCREEN_CHANNEL_LIST = "ChannelList";
    public static final String SCREEN_INSTRUCTIONS = "Instructions";
    public static final String SCREEN_MOVIES = "Movies";
    public static final String SCREEN_MOVIE = "Movie";
    public static final String SCREEN_RADIOS = "Radios";
    public static final String SCREEN_PRIVACY = "Privacy";
    public static final String SCREEN_BUY = "Buy";
    public static final String SCREEN_SHOP = "Shop";
    public static final String SCREEN_YOUTUBE_TV = "YoutubeTV";
    public static final String SCREEN_TWITTER = "Twitter";
    public static final String SCREEN_INBOX = "Inbox";
    public static final String SCREEN_SERVICES = "Services";
    public static final String SCREEN_MULTISCREEN_CODE = "Multiscreen Code";
    public static final String SCREEN_SELFIE_ADS = "Selfie Ads";
    public static final String SCREEN_SELFIE_ADS_LIBRARY = "Selfie Ads Library";
    public static final String SCREEN_CELLULAR_DATA_USAGE = "Cellular Data Usage";
    public static final String SCREEN_LINK_SOCIAL_MEDIA_ACCOUNT = "Link Social Media Account";

    /**
     * Event texts are single CamelCase words without spaces. None of them equals any SCREEN_ text
     * above, so an event name cannot be mistaken for a screen name by value.
     */
    public static final String EVENT_OPEN_SCREEN = "OpenScreen";
    public static final String EVENT_LOGIN_SUCCESS = "LoginSuccess";
    public static final String EVENT_LOGIN_ERROR = "LoginError";
    public static final String EVENT_LOGOUT = "Logout";
    /**
     * Most EVENT_CONTENT_ texts start with Play, for example EVENT_CONTENT_CHANNEL is PlayChannel.
     * EVENT_CONTENT_LIKE, EVENT_CONTENT_DISLIKE, EVENT_CONTENT_PROGRAM and EVENT_CONTENT_EVENT
     * break that pattern, so look up the value instead of deriving it from the field name.
     */
    public static final String EVENT_CONTENT_CHANNEL = "PlayChannel";
    public static final String EVENT_CONTENT_VOD = "PlayVOD";
    public static final String EVENT_CONTENT_VOD_TRAILER = "PlayVODTrailer";
    public static final String EVENT_CONTENT_RADIO = "PlayRadio";
    public static final String EVENT_CONTENT_INSIDE_AD = "PlayInsideAd";
    public static final String EVENT_BUY_SERVICE_SUCCESS = "BuyServiceSuccess";
    public static final String EVENT_BUY_SERVICE_ERROR = "BuyServiceError";
    public static final String EVENT_BUY_MOVIE_SUCCESS = "BuyMovieSuccess";
    public static final String EVENT_BUY_MOVIE_ERROR = "BuyMovieError";
    public static final String EVENT_CONTENT_LIKE = "LikeContent";
    public static final String EVENT_ADD_FAVORITES = "AddFavorites";
    public static final String EVENT_CONTENT_DISLIKE = "DisslikeContent";
    public static final String EVENT_SEND_MESSAGE_COMMENT = "SendMessageComment";
    public static final String EVENT_SEND_MESSAGE_CHAT = "SendMessageChat";
    public static final String EVENT_LEARN_MORE = "LearnMore";
    public static final String EVENT_OPEN_CATEGORY = "OpenCategory";
    public static final String EVENT_CLICK_BANNER = "ClickBanner";
    public static final String EVENT_CASH_OUT_SELFIE_ADS = "CashOutSelfieAds";
    public static final String EVENT_UPLOADED_SELFIE_AD = "UploadedSelfieAd";
    public static final String EVENT_ADD_SHARE_CONTENT = "ShareContent";
    public static final String EVENT_CONTENT_RSS = "PlayRSS";
    public static final String EVENT_CONTENT_PROGRAM = "Program";
    public static final String EVENT_WATCHED_TV_PROGRAM = "WatchedTvProgram";
    public static final String EVENT_CONTENT_EVENT = "ContentEvent";
    public static final String EVENT_CONTENT_TRITON = "PlayTriton";
    public static final String EVENT_CONTENT_PLAY_PROGRESS = "PlayProgress";
    public static final String EVENT_OPEN_NEWS = "OpenNews";
    public static final String EVENT_DEEP_LINK_NOTIFICATION = "DeepLinkNotification";
    public static final String EVENT_DEEP_LINK_URL = "DeepLinkURL";
    public static final String EVENT_CONTENT_YOUTUBE = "PlayYoutube";
    public static final String EVENT_START_INSIDE_LIVE = "StartInsideLiveEvent";
    /**
     * Same text as CONTENT_TYPE_VOD, so the string alone does not show which of the two constants
     * supplied it.
     */
    public static final String EVENT_VOD = "VOD";


    /**
     * Property key texts are CamelCase, but the Id suffix is written two ways. ResellerID and
     * ContentID use capital ID, while UserId and ChannelId do not, so match on the constant rather
     * than retyping the text.
     */
    public static final String KEY_SCREEN = "Screen";
    public static final String KEY_LOGIN_TYPE = "LoginType";
    public static final String KEY_RESELLER_ID = "ResellerID";
    public static final String KEY_USER_ID = "UserId";
    public static final String KEY_USERNAME = "Username";
    public static final String KEY_CHANNEL_NAME = "ChannelName";
    public static final String KEY_CHANNEL_ID = "ChannelId";
    public static final String KEY_ID = "Id";
    public static final String KEY_VOD_NAME = "VodName";
    public static final String KEY_VOD_ID = "VodId";
    public static final String KEY_CATEGORY_NAME = "CategoryName";
    public static final String KEY_CATEGORY_ID = "CategoryId";
    public static final String KEY_CLICK_ACTION_URL = "ClickActionURL";
    public static final String KEY_TYPE = "Type";
    public static final String KEY_ACTION = "Action";
    public static final String KEY_CONTENT_ID = "ContentID";
    public static final String KEY_CONTENT_NAME = "ContentName";
    public static final String KEY_CONTENT_TYPE = "ContentType";
    /**
     * Holds the key text Progress. The four constants that follow hold quarter marks rather than
     * key names.
     */
    public static final String KEY_CONTENT_PROGRESS = "Progress";
    /**
     * Despite the KEY_ prefix, these four texts are percentages, running from 25% to 100% in steps
     * of 25, each including the percent sign.
     */
    public static final String KEY_CONTENT_PROGRESS_25_PERCENT = "25%";
    public static final String KEY_CONTENT_PROGRESS_50_PERCENT = "50%";
    public static final String KEY_CONTENT_PROGRESS_75_PERCENT = "75%";
    public static final String KEY_CONTENT_PROGRESS_100_PERCENT = "100%";
    public static final String KEY_CONTENT_IS_LIKED = "ContentIsLiked";
    public static final String KEY_BANNER_NAME = "BannerName";
    public static final String KEY_BANNER_ID = "BannerId";
    public static final String KEY_NEWS_ID = "NewsId";
    public static final String KEY_NEWS_TITLE = "NewsTitle";
    public static final String KEY_SERVICE_NAME = "ServiceName";
    public static final String KEY_SERVICE_ID = "ServiceId";
    public static final String KEY_CONTENT_SONG_TITLE = "ContentSongTitle";
    public static final String KEY_CONTENT_SONG_ARTIST = "ContentSongArtist";

    /**
     * Fixed values, as opposed to keys. VALUE_TWITTER has the same text as SCREEN_TWITTER, so an
     * equality check on the string cannot tell the two constants apart.
     */
    public static final String VALUE_SKIP_LOGIN = "SkipLogin";
    public static final String VALUE_FACEBOOK = "Facebook";
    public static final String VALUE_TWITTER = "Twitter";
    public static final String VALUE_AMAZON = "Amazon";
    public static final String VALUE_GMAIL = "Gmail";
    public static final String VALUE_EMAIL = "Email";

    //segment constants
    public static final String SEGMENT_SCREEN_LOGIN = "Login";
    /**
     * Some of these texts equal the earlier SCREEN_ ones, for example Login, Register, Languages,
     * Privacy, Shop, Settings, Services, Menu and Instructions. Others exist only here, such as
     * Forgot Password, My List and Scan QR Code.
     */
    public static final String SEGMENT_SCREEN_REGISTER = "Register";
    public static final String SEGMENT_SCREEN_LANGUAGES = "Languages";
    public static final String SEGMENT_SCREEN_FORGOT_PASSWORD = "Forgot Password";
    public static final String SEGMENT_SCREEN_PRIVACY = "Privacy";
    public static final String SEGMENT_SCREEN_MY_LIST = "My List";
    public static final String SEGMENT_SCREEN_YOUTUBE = "Youtube";
    public static final String SEGMENT_SCREEN_SHOP = "Shop";
    public static final String SEGMENT_SCREEN_NOTIFICATION_CENTER = "Notifications Center";
    public static final String SEGMENT_SCREEN_SETTINGS = "Settings";
    public static final String SEGMENT_SCREEN_ACCOUNT_SETTINGS = "Account Settings";
    public static final String SEGMENT_SCREEN_DOWNLOADS = "Downloads";
    public static final String SEGMENT_SCREEN_DOWNLOAD_OPTIONS = "Download Options";
    public static final String SEGMENT_SCREEN_RADIO = "Radio";
    public static final String SEGMENT_SCREEN_INSIDE_LIVE = "Inside Live";
    public static final String SEGMENT_SCREEN_INSIDE_GAME = "Inside Game";
    public static final String SEGMENT_SCREEN_INSIDE_STORIES = "Inside Stories";
    public static final String SEGMENT_SCREEN_VIDEO_PLAYER = "Video Player";
    public static final String SEGMENT_SCREEN_VOD_DETAILS = "VOD Details";
    public static final String SEGMENT_SCREEN_MENU = "Menu";
    public static final String SEGMENT_SCREEN_MAIN = "Main";
    public static final String SEGMENT_SCREEN_SELECT_PROFILE = "Select Profile";
    public static final String SEGMENT_SCREEN_EDIT_PROFILE = "Edit Profile";
    public static final String SEGMENT_SCREEN_HELP = "Help";
    public static final String SEGMENT_SCREEN_SEARCH = "Search";
    /**
     * Differs from SCREEN_TERMS_OF_USE only in the capital O of Of. The two are therefore unequal
     * under String.equals but equal under equalsIgnoreCase.
     */
    public static final String SEGMENT_SCREEN_TERMS_OF_USER = "Terms Of Use";
    public static final String SEGMENT_SCREEN_SERVICES = "Services";
    public static final String SEGMENT_SCREEN_TV_CODE = "TV Code";
    public static final String SEGMENT_SCREEN_SLEEP_TIMER = "Sleep Timer";
    public static final String SEGMENT_SCREEN_INSTRUCTIONS = "Instructions";
    public static final String SEGMENT_SCREEN_SCAN_QR_CODE = "Scan QR Code";

    /**
     * These texts are spaced Title Case phrases. The texts from KEY_SEGMENT_CATEGORY onward are
     * lowercase with underscores, even though both groups share the KEY_SEGMENT_ prefix, so tell
     * them apart by value, not by prefix.
     */
    public static final String KEY_SEGMENT_VIDEO_CONTENT_COMPLETED = "Video Content Completed";
    public static final String KEY_SEGMENT_VIDEO_CONTENT_PLAYING = "Video Content Playing";
    public static final String KEY_SEGMENT_VIDEO_CONTENT_STARTED = "Video Content Started";
    public static final String KEY_SEGMENT_INSIDE_CHAT_OPENED = "Inside Chat Opened";
    public static final String KEY_SEGMENT_VIDEO_PLAYBACK_STARTED = "Video Playback Started";
    public static final String KEY_SEGMENT_VIDEO_PLAYBACK_SEEK_STARTED = "Video Playback Seek Started";
    public static final String KEY_SEGMENT_VIDEO_PLAYBACK_SEEK_COMPLETED = "Video Playback Seek Completed";
    public static final String KEY_SEGMENT_VIDEO_PLAYBACK_COMPLETED = "Video Playback Completed";
    public static final String KEY_SEGMENT_VIDEO_PLAYBACK_PAUSED = "Video Playback Paused";
    public static final String KEY_SEGMENT_VIDEO_PLAYBACK_RESUMED = "Video Playback Resumed";
    public static final String KEY_SEGMENT_VIDEO_PLAYBACK_INTERRUPTED = "Video Playback Interrupted";
    public static final String KEY_SEGMENT_VIDEO_PLAYBACK_ERROR = "Video Playback Error";
    public static final String KEY_SEGMENT_BANNER_DISPLAYED = "Banner Displayed";
    public static final String KEY_SEGMENT_ADD_DISPLAYED = "Ad Displayed";
    public static final String KEY_SEGMENT_CONTENT_DOWNLOAD_STARTED = "Content Download Started";
    public static final String KEY_SEGMENT_CONTENT_DOWNLOAD_COMPLETED = "Content Download Completed";
    public static final String KEY_SEGMENT_CONTENT_ADDED_TO_WISHLIST = "Content Added to Wishlist";
    public static final String KEY_SEGMENT_CONTENT_LIKED = "Content Liked";
    public static final String KEY_SEGMENT_APPLICATION_ACTIVE_TIME = "Application Active Time";

    public static final String KEY_SEGMENT_CONTENT_VIEWED = "Content Viewed";

    /**
     * Key texts from here to the end of this group are lowercase snake_case, for example
     * total_length and seek_position. KEY_SEGMENT_USER_ID and KEY_SEGMENT_RESELLER_ID are the
     * exceptions and use camelCase.
     */
    public final static String KEY_SEGMENT_CATEGORY = "category";
    public static final String KEY_SEGMENT_LIVESTREAM = "livestream";
    public static final String KEY_SEGMENT_ADD_NAME = "ad_name";
    public static final String KEY_SEGMENT_ADD_ID = "ad_asset_id";
    public static final String KEY_SEGMENT_TOTAL_LENGTH = "total_length";
    public static final String KEY_SEGMENT_SECONDS = "seconds";
    public static final String KEY_SEGMENT_FULL_SCREEN = "full_screen";
    public static final String KEY_SEGMENT_SEASON_ID = "season_id";
    public static final String KEY_SEGMENT_SERIES_ID = "series_id";
    public static final String KEY_SEGMENT_AD_TYPE = "ad_type";
    public static final String KEY_SEGMENT_BANNER_ID = "banner_id";
    public static final String KEY_SEGMENT_EPISODE = "episode";
    public static final String KEY_SEGMENT_SEASON = "season";
    public static final String KEY_SEGMENT_SEEK_POSITION = "seek_position";
    public static final String KEY_SEGMENT_SESSION_ID = "session_id";
    /**
     * Written userId in camelCase rather than user_id, unlike its snake_case neighbours. Any
     * reader of these keys must expect this exact spelling.
     */
    public static final String KEY_SEGMENT_USER_ID = "userId";
    public static final String KEY_SEGMENT_SCREEN = "screen";
    public static final String KEY_SEGMENT_COUNTRY = "country";
    public static final String KEY_SEGMENT_BANNER_NAME = "banner_name";
    public static final String KEY_SEGMENT_PLATFORM = "platform";
    /**
     * Holds a value, Android, rather than a key, although its name starts with KEY_SEGMENT_ like
     * the keys around it.
     */
    public static final String KEY_SEGMENT_PLATFORM_VALUE = "Android";
    public static final String KEY_SEGMENT_APP_NAME = "app_name";
    public static final String KEY_SEGMENT_APP_SESSION = "app_session_id";
    public static final String KEY_SEGMENT_LAYOUT = "layout";
    public static final String KEY_SEGMENT_POSITION = "position";
    public static final String KEY_SEGMENT_SERIES = "series";
    public static final String KEY_SEGMENT_BITRATE = "bitrate";
    public static final String KEY_SEGMENT_FRAMERATE = "framerate";
    public static final String KEY_SEGMENT_STATUS = "status";
    public static final String KEY_SEGMENT_TITLE = "title";
    public static final String KEY_SEGMENT_TYPE = "type";
    public static final String KEY_SEGMENT_RESELLER_ID = "resellerId";
    public static final String KEY_SEGMENT_DESCRIPTION = "description";
    public static final String KEY_SEGMENT_VIDEO_PLAYER = "video_player";
    /**
     * Also holds a value-like text, exo_player, under a KEY_SEGMENT_ name, in the same way as
     * KEY_SEGMENT_PLATFORM_VALUE.
     */
    public static final String KEY_SEGMENT_VIDEO_PLAYER_EXO = "exo_player";
    public static final String KEY_SEGMENT_CONTENT_ASSET_ID = "content_asset_id";

    /**
     * All eleven content type texts differ from one another, so code that branches on them by
     * equality can reach each one separately. Several still match constants elsewhere: Program
     * equals EVENT_CONTENT_PROGRAM, VOD equals EVENT_VOD, Radio equals SEGMENT_SCREEN_RADIO and
     * Youtube equals SEGMENT_SCREEN_YOUTUBE.
     */
    public static final String CONTENT_TYPE_CHANNEL = "Channel";
    public static final String CONTENT_TYPE_TRITON = "Triton";
    public static final String CONTENT_TYPE_RSS_VOD = "RSS";
    public static final String CONTENT_TYPE_PROGRAM = "Program";
    public static final String CONTENT_TYPE_VOD = "VOD";
    public static final String CONTENT_TYPE_RADIO = "Radio";
    /**
     * Mixes a capital first letter with an underscore, Inside_ad, unlike the CamelCase texts
     * around it. Copy it exactly when comparing.
     */
    public static final String CONTENT_TYPE_INSIDE_AD = "Inside_ad";
    public static final String CONTENT_TYPE_INTERNAL_URL = "InternalURL";
    public static final String CONTENT_TYPE_EXTERNAL_URL = "ExternalURL";
    public static final String CONTENT_TYPE_YOUTUBE = "Youtube";
    public static final String CONTENT_TYPE_PLAY_MEDIA = "PlayMedia";
    /**
     * Three distinct stage texts, Request, Success and Error. None of them equals any other
     * constant in this class.
     */
    public static final String ACTION_REQUEST = "Request";
    public static final String ACTION_SUCCESS = "Success";
    public static final String ACTION_ERROR = "Error";
}
