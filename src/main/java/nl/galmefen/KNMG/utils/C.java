/*
 * Constants shared across the app: SharedPreferences keys for the user's group and profile,
 * integer ids for menu, settings, feedback and navigation buttons, and REST endpoint templates
 * with their query parameter names.
 */
package nl.galmefen.KNMG.utils;

public class C {
	
	public static final String PACKAGE = "/nl.galmefen.KNMG/";
	
	// Shared preferences group item
	public static final String OPLEIDER = "OPLEIDER";
	public static final String AIOS = "AIOS";
	public static final String DEFAULT_GROUP = "default_group";
	public static final String FIRST_NAME = "first_name";
	public static final String LAST_NAME = "last_name";
	public static final String GENDER = "gender";
	public static final String EMAIL = "email";
	
	public static final String GROUP_SELECTION = "group_selection";
	
	
	// Menu button items
	public static final int MENU = 1001;
	public static final int MESSAGES = 1002;	
	public static final int SETTINGS = 1003;
	public static final int AGENDA = 1004;
	
	// Settings content
	public static final int SETTINGS_PERSONAL = 1005;
	public static final int SETTINGS_FEEDBACK =1006;
	public static final int SETTINGS_ABOUT = 1007;
	public static final int SETTINGS_SYNCHRONISATION = 1013;
	public static final int SETTINGS_RAPP_IT_ABOUT = 1014;

	// Send feedback buttons
	public static final int SEND_FEEDBACK  = 1008;
	public static final int SAVE_INFO = 1009; 
	public static final int FEEDBACK  = 1010;

	// Next button
	public static final int NEXT = 1011;
	
	public static final int REFLECTIEAPP = -1012;

	// Search button
	public static final int SEARCH = -1015;

	public static final class url {
		/**
		 * The knmg.api.url system property overrides the base address. Every endpoint below is
		 * built by concatenation once, when this class is first loaded, so a property set after
		 * that has no effect.
		 */
		public final static String BASE_URL = System.getProperty("knmg.api.url", "http://service.doctors-portal.example/umbraco/Api/MMVApi/");
		/**
		 * Templates containing %s or %d take their arguments through String.format. For example,
		 * String.format(GET_THEME, 42) ends in GetTheme/42, and GET_THEMES needs an integer and
		 * then a string, in that order.
		 */
		public final static String GET_CALENDAR = BASE_URL + "GetCalendarV3?date=%s";
		public final static String GET_THEME = BASE_URL + "GetTheme/%d";
		public final static String GET_THEMES = BASE_URL + "GetThemes?groupId=%d&date=%s";
		public final static String GET_GROUPS = BASE_URL + "GetGroups";
		public final static String GET_ARTICLE = BASE_URL + "GetArticle/%d";
		public final static String GET_MESSAGES = BASE_URL + "GetMessages";
		public final static String GET_ARTICLE_BY_KEYWORD = BASE_URL + "GetArticlesByKeyword";
		public final static String GET_PAGES = BASE_URL + "GetAppPages";
		public final static String GET_CONTACT_INFO = BASE_URL + "GetContactInfo";
	}	
	
	public static final class params {
		/**
		 * DATE and GROUP_ID match the query keys used in GET_CALENDAR and GET_THEMES.
		 */
		public final static String DATE = "date";
		public final static String ID = "id";		
		public final static String KEYWORD = "keyword";
		public final static String GROUP_ID = "groupId";
	}	
}
