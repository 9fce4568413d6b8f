/*
 * Shared protocol and UI constants, grouped by name prefix: version text, message codes, dialog
 * button sets, event codes, layout and input-field options. Some groups are bit flags that combine
 * with OR (PANELCREATE_, OBJEVENT_, CC_, EFT_), while the rest are plain enumerations. Values are
 * unique only within a group; codes from different groups often share a number, so a value must
 * always be read together with the group it came from.
 */
package se.zenmelia.phantom.common;

public interface ZendaTecConstants {

	public final static String ZENDATEC_VERSION = "8.00 (Build 8791)";
	/**
	 * ZENDATEC_COPYRIGHT2 equals the first line of ZENDATEC_COPYRIGHT, which adds a second line
	 * after its newline, so a change to one must be copied to the other.
	 */
	public final static String ZENDATEC_COPYRIGHT = "(C) Copyright Example Vendor Ltd, 2026.\nAll rights reserved.";
	public final static String ZENDATEC_COPYRIGHT2 = "(C) Copyright Example Vendor Ltd, 2026.";

    /**
     * Kept separate from ZENDATEC_VERSION. Both sides of a connection may compare it
     * independently of the display string.
     */
    public final static int TRANSACTION_VERSION = 8;

    /**
     * Each flag is a distinct power of two, so several combine into one int with OR and are tested
     * with AND; for example POPUP|ICON is 1|4 = 5. The bit for 32 is not used by any flag.
     */
    public final static int PANELCREATE_POPUP=1;
    public final static int PANELCREATE_APPPANEL=2;
    public final static int PANELCREATE_ICON=4;
    public final static int PANELCREATE_DANGLINGPANEL=8;
    public final static int PANELCREATE_EXTENDEDINFO=16;
    public final static int PANELCREATE_DLGFRAME=64;
    public final static int PANELCREATE_INDIVIDUALSIZE=128;

    public final static int MAX_SESSIONS=10;
    public final static int MAX_PANELS_PER_SESSION=10;

	/**
	 * This group runs from 1 to 53 with no gaps, from TRANS_INITIATE to TRANS_HWND.
	 */
	public final static int	TRANS_INITIATE=1;
	public final static int TRANS_EXIT=2;
	public final static int TRANS_CONNECTIONREFUSED=3;
	public final static int TRANS_KEEPALIVE=4;
	public final static int TRANS_UPDATEAPPLICATION=5;
	public final static int	TRANS_CLIENTTEXTTABLE=6;
	public final static int	TRANS_APPLICATIONCHANGE=7;
	public final static int	TRANS_COUNTRYINFO=8;
	public final static int	TRANS_FONTSUBSTITUTION=9;
	public final static int TRANS_SETLOCK=10;
	public final static int TRANS_CLEARLOCK=11;
	public final static int TRANS_MESSAGEBOX=12;
	public final static int TRANS_MESSAGEBOXWITHREPLY=13;
	public final static int TRANS_DISPLAYHELP=14;
	public final static int TRANS_DISPLAYTERMINAL=15;
	public final static int TRANS_TERMINALUPDATE=16;
	public final static int TRANS_REMOVETERMINAL=17;
	public final static int TRANS_SOUNDALARM=18;
	public final static int TRANS_HOSTCOLORTABLE=19;
	public final static int TRANS_CREATESESSION=20;
	public final static int TRANS_STOPSESSION=21;
	public final static int TRANS_SELECTSESSION=22;
	public final static int TRANS_INACTIVESESSION=23;
	public final static int TRANS_SETCOLORS = 24;
	public final static int TRANS_RENEGOTIATESSL = 25;
	public final static int TRANS_REDIRECTION = 26;
	public final static int TRANS_TERMWINTEXT = 27;
	public final static int TRANS_CLIENTEXECUTE=28;
	public final static int TRANS_RESOURCEURL=29;
	public final static int TRANS_CREATEPANEL=30;
	public final static int TRANS_UPDATEPANEL=31;
	public final static int TRANS_SETPANELNESTLEVEL=32;
	public final static int TRANS_REMOVEPANELATLEVEL=33;
	public final static int TRANS_SETFOCUS=34;
	public final static int TRANS_PRINTPANEL=35;
	public final static int TRANS_PRINTCOMPONENT=36;
	public final static int TRANS_PRINTREPORT=37;

	public final static int TRANS_CLIPBOARD=38;

	public final static int TRANS_DDE=39;
	public final static int TRANS_DDEEVENTREPLY=40;

	public final static int TRANS_HOSTPRINT=41;
	
	public final static int TRANS_CLIPBOARDCOMPONENT=42;

	public final static int TRANS_TERMINALWINDOW=43;

	public final static int TRANS_SHOWDOCUMENT=44;

	public final static int TRANS_PRTWINKEY=45;

	public final static int TRANS_USEREXITPRTKEY=46;

	public final static int TRANS_SETUPPARAMS = 47;

	public final static int TRANS_DISPLAYTOOLTIPS = 48;

	public final static int TRANS_LOCALE=49;

	public final static int TRANS_CANCELEXIT=50;

	public final static int TRANS_RECONNECT=51;

	public final static int TRANS_MULTTERM=52;

	public final static int TRANS_HWND=53;

	/**
	 * These codes restart at 1 and reuse values from the group above; TRANS_STARTUPINFO and
	 * TRANS_INITIATE are both 1. A single Java switch cannot list two constants with the same
	 * value, so each group needs its own dispatch.
	 */
	public final static int TRANS_STARTUPINFO=1;
	public final static int TRANS_ENDCONVERSATION=2;
	public final static int TRANS_MODALREPLY=3;
	public final static int TRANS_REQUESTHELP=4;
	public final static int TRANS_TERMINALDATA=5;
	public final static int TRANS_LOGEVENT=6;
	public final static int TRANS_CLOSETERMINALWINDOW=7;
	public final static int TRANS_SESSIONACTIVE=8;
	public final static int TRANS_CLIENTUPDATED=10;
	public final static int TRANS_CLIENTUPDATEDNOLOCK=11;
	public final static int TRANS_SESSIONSELECTED=20;
	public final static int TRANS_DDEEVENT=30;
	public final static int TRANS_DDEVAREVENT=31;
	
	/**
	 * Codes 80 to 83 lie above both groups before them (1–53 and 1–31), so they clash with
	 * neither.
	 */
	public final static int TRANS_PING=80;
	public final static int TRANS_CALLOBJECT=81;
	public final static int TRANS_CLIENTJARS = 82;

	public final static int TRANS_SOCKET = 83;
	
	/**
	 * Actions start at 1, so an int holding 0 is not any action.
	 */
	public final static int ACTION_NONE=1;
	public final static int ACTION_HOSTKEY=2;
	public final static int ACTION_MENU=3;
	public final static int ACTION_CONTROL=4;
	public final static int ACTION_NOTEBOOKPAGE=5;
	public final static int ACTION_POPUPMENU=6;
	public final static int ACTION_CLOSEWINDOW=7;

	public final static int REPLYTYPE_MESSAGEBOX=0;
	public final static int REPLYTYPE_CLIPBOARD=1;
	public final static int REPLYTYPE_REPORT=2;
	public final static int REPLYTYPE_DDE=3;
	public final static int REPLYTYPE_CLIENTEXECUTE=4;
	public final static int REPLYTYPE_TERMMARK=5;
	public final static int REPLYTYPE_SAVEPROPS=6;
	public final static int REPLYTYPE_FFONTLIST=7;

	public final static int ICON_NOICON=0;
	public final static int ICON_INFORMATION=1;
	public final static int ICON_QUERY=2;
	public final static int ICON_WARNING=3;
	public final static int ICON_CRITICAL=4;

	/**
	 * MB_ values name button sets and MBID_ values name single buttons, and the two do not line
	 * up: MB_OK is 1 but MBID_OK is 2, and MB_CANCEL is 0 but MBID_CANCEL is 1. Never pass one
	 * where the other is expected.
	 */
	public final static int MB_CANCEL=0;
	public final static int MB_OK=1;
	public final static int MB_OKCANCEL=2;
	public final static int MB_ENTER=3;
	public final static int MB_ENTERCANCEL=4;
	public final static int MB_YESNO=5;
	public final static int MB_YESNOCANCEL=6;
	public final static int MB_RETRYCANCEL=7;
	public final static int MB_ABORTRETRYIGNORE=8;

	public final static int MBID_DEFAULT=0;
	public final static int MBID_CANCEL=1;
	public final static int MBID_OK=2;
	public final static int MBID_ENTER=3;
	public final static int MBID_YES=4;
	public final static int MBID_NO=5;
	public final static int MBID_RETRY=6;
	public final static int MBID_IGNORE=7;

	/**
	 * EVENT_UNKNOWN is negative, so it cannot clash with any real event code; 9 is not used.
	 */
	public final static int EVENT_UNKNOWN=-1;
	public final static int EVENT_COMMAND=0;
	public final static int EVENT_USERCHANGE=1;
	public final static int EVENT_FOCUS=2;
	public final static int EVENT_DEFOCUS=3;
	public final static int	EVENT_CLICK=4;
	public final static int	EVENT_DBLCLICK=5;
	public final static int	EVENT_SELECT=6;
	public final static int	EVENT_CHAR=7;
	public final static int	EVENT_CHECK=8;
	public final static int EVENT_PAGEUP=10;
	public final static int EVENT_PAGEDOWN=11;

	/**
	 * DDE events occupy 20 to 26, above the 0 to 11 range of the general events.
	 */
	public final static int EVENT_DDECONNECTION=20;
	public final static int EVENT_DDEDATA=21;
	public final static int EVENT_DDEERROR=22;
	public final static int EVENT_DDEEXECUTE=23;
	public final static int EVENT_DDEPOKE=24;
	public final static int EVENT_DDEREQUEST=25;
	public final static int EVENT_DDEINVALIDATE=26;

	/**
	 * Unlike the EVENT_ codes, these are single bits meant for a mask, so the two sets differ even
	 * where the names match: EVENT_DEFOCUS is 3 but OBJEVENT_DEFOCUS is 4. For example,
	 * FOCUS|CLICK gives 2|8 = 10. There is no bit for command, char, page or DDE events.
	 */
	public final static int OBJEVENT_USERCHANGE=1;
	public final static int OBJEVENT_FOCUS=2;
	public final static int OBJEVENT_DEFOCUS=4;
	public final static int	OBJEVENT_CLICK=8;
	public final static int	OBJEVENT_DBLCLICK=16;
	public final static int	OBJEVENT_SELECT=32;
	public final static int	OBJEVENT_CHECK=64;

	public final static int FOCUSTYPE_NONE=0;
	public final static int FOCUSTYPE_CONTROL=1;
	public final static int FOCUSTYPE_CLIENTTARGET=2;

	public final static int CLIPBOARD_GET=0;
	public final static int CLIPBOARD_SET=1;

	public final static int DDE_ADVISE=0;
	public final static int DDE_EXECUTE=1;
	public final static int DDE_INITIATE=2;
	public final static int DDE_POKE=3;
	public final static int DDE_REQUEST=4;
	public final static int DDE_TERMINATE=5;
	public final static int DDE_UNADVISE=6;
	public final static int DDE_UPDATE=7;

	public final static int DDEVAR_ENABLE=0;
	public final static int DDEVAR_DISABLE=1;
	public final static int DDEVAR_REQUEST=2;
	public final static int DDEVAR_VALIDATE=3;
	public final static int DDEVAR_SET=4;

	public final static int RPRT_OPENPRINTJOB=1;
	public final static int RPRT_PRINTJOBOPENED=2;
	public final static int RPRT_CLOSEPRINTJOB=3;
	public final static int RPRT_CANCELPRINTJOB=4;
	public final static int RPRT_PRINTJOBCLOSED=5;
	public final static int RPRT_PRINTJOBCANCLD=6;
	public final static int RPRT_STARTPRINTJOB=7;
	public final static int RPRT_CONTPRINTJOB=8;
	public final static int RPRT_PRINTJOBSTARTED=9;
	public final static int RPRT_PRINTJOBCONT=10;

	/**
	 * Both hold the same character, one as a char and one as a String, so they must be changed
	 * together.
	 */
	public final static char SEPARATORCHAR = '/';
	public final static String SEPARATOR = "/";

	public static final int EXTENDEDINFO_IDS_TO_CLIENT = 1;
	
	/**
	 * J_AUTO is 0, and the values 1 to 9 follow the layout of a numeric keypad: (v-1)/3 gives the
	 * row counted from the bottom and (v-1)%3 gives the column counted from the left. For
	 * J_TOPRIGHT, (9-1)/3 = 2 is the top row and (9-1)%3 = 2 is the right column.
	 */
	public final static int J_AUTO=0;
	public static final int	J_BOTTOMLEFT = 1;
	public static final int J_BOTTOM = 2;
	public static final int J_BOTTOMRIGHT = 3;
	public static final int J_LEFT = 4;
	public static final int J_CENTER = 5;
	public static final int J_RIGHT = 6;
	public static final int J_TOPLEFT = 7;
	public static final int J_TOP = 8;
	public static final int J_TOPRIGHT = 9;
	
	/**
	 * CC_BOTH is CC_FOREGROUND|CC_BACKGROUND, that is 1|2 = 3, so a bit test for either colour
	 * also matches CC_BOTH.
	 */
	public static final int CC_NONE = 0;
	public static final int CC_FOREGROUND = 1;
	public static final int CC_BACKGROUND = 2;
	public static final int CC_BOTH = 3;
	
	public static final int MS_NONE = 0;
	public static final int MS_MOVE = 1;
	public static final int MS_SIZE = 2;
	
	/**
	 * EFT_DATEAMOUNT is EFT_DATE|EFT_AMOUNT, that is 2|4 = 6. EFT_PASSWORD uses its own bit, and
	 * EFT_NORMAL (0) has no bits set.
	 */
	public static final int EFT_NORMAL =0;
	public static final int EFT_PASSWORD = 1;
	public static final int EFT_DATE = 2;
	public static final int EFT_AMOUNT = 4;
	public static final int EFT_DATEAMOUNT = 6;
	
	public static final int VSIGN_NONE = 0;
	public static final int VSIGN_MINUS = 1;
	public static final int VSIGN_PLUSMINUS = 2;
	
	/**
	 * In this group and several around it, 0 is the first member, which is also the value an
	 * unassigned int field holds in Java.
	 */
	public static final int DATEF_SYSTEM = 0;
	public static final int DATEF_MDY = 1;
	public static final int DATEF_DMY = 2;
	public static final int DATEF_YMD = 3;
	
	public static final int YEARF_6DIG = 0;
	public static final int YEARF_8DIG = 1;
	public static final int YEARF_EXP8 = 2;
	
	public static final int SELMODE_NORMAL = 0;
	public static final int SELMODE_NOTALLOWED = 1;
	public static final int SELMODE_REQUIRED = 2;
	
	public static final int SELTYPE_SINGLE = 0;
	public static final int SELTYPE_MULTIPLE = 1;
	
	/**
	 * These stream states start at 1, so 0 is not a valid state.
	 */
	public final static int TS_OPEN = 1;
	public final static int TS_DATA = 2;
	public final static int TS_ERROR = 3;
	public final static int TS_CLOSE = 4;

}
