/*
 * Holds the client's user-facing messages in English, German and Swedish and serves them by index
 * with placeholders expanded. A table is chosen from the user.language system property once when
 * the class loads, and again whenever setup switches the default locale. get reads whichever table
 * was chosen last. The named constants cover indexes 0 to 18, while every table holds entries 0 to
 * 32.
 */
package se.zenmelia.phantom.client;

import java.util.Locale;

public class LocalizedTextStrings {

    /**
     * Indexes into the message tables; each value must match the position of its text in every
     * table.
     */
    public final static int connectTitle = 0;
    public final static int loading = 1;
    public final static int contactingServer = 2;
    public final static int contactingBackupServer = 3;
    public final static int loadingApplication = 4;
    public final static int communicationsFailure = 5;
    public final static int communicationsFailure1 = 6;
    public final static int server = 7;
    public final static int error = 8;
    public final static int communicationsFailure2 = 9;
    public final static int exitTitle = 10;
    public final static int paramError = 11;
    public final static int cancel = 12;
    public final static int ok = 13;
    public final static int enter = 14;
    public final static int yes = 15;
    public final static int no = 16;
    public final static int retry = 17;
    public final static int ignore = 18;

    /**
     * Table currently served by get, replaced as a whole by loadMessages.
     */
    private static String[] messages;

    /**
     * Default table, also used for any language without a table of its own. get expands $S and $C
     * in these texts and leaves {} as it is.
     */
    private static String[] englishStrings = new String[] {
        /* 0 */ "Connecting to $S",
        /* 1 */ "Loading, please wait...",
        /* 2 */ "Contacting the primary $S",
        /* 3 */ "Contacting the backup $S",
        /* 4 */ "Loading application...",
        /* 5 */ "Communications failure with $S. Press OK to exit.",
        /* 6 */ "Failure connecting to $S:",
        /* 7 */ "Server",
        /* 8 */ "Error",
        /* 9 */ "Press OK to exit.",
        /* 10 */ "Exiting $C",
        /* 11 */ "Parameter error. Closing the $C...",
        /* 12 */ "Cancel",
        /* 13 */ "OK",
        /* 14 */ "Enter",
        /* 15 */ "Yes",
        /* 16 */ "No",
        /* 17 */ "Retry",
        /* 18 */ "Ignore",
        /* 19 */ "No connection",
        /* 20 */ "Initializing file download",
        /* 21 */ "Error processing Client JAR files",
        /* 22 */ "Checking downloaded file",
        /* 23 */ "Downloading file",
        /* 24 */ "Client couldn't create the directory to place the Client JAR files",
        /* 25 */ "Error transferring Client JAR",
        /* 26 */ "Reconnecting to $S",
        /* 27 */ "Reconnecting to $S, please wait...",
        /* 28 */ "Could not reconnect to server $S. Press OK to exit.",
        /* 29 */ "$C session has timed out at the $S. Press OK to exit.",
        /* 30 */ "$C session ID mismatch with $S session ID after reconnect. Press OK to exit.",
        /* 31 */ "Reconnecting to $S {} failed",
        /* 32 */ "Reconnecting to $S {} successful",
    };

    /**
     * Must stay aligned index for index with englishStrings, since get indexes the chosen table
     * directly and a shorter table would throw for the missing indexes.
     */
    private static String[] germanStrings = new String[] {
        /* 0 */ "Verbindungsaufbau mit dem $S",
        /* 1 */ "Ladevorgang, bitte warten...",
        /* 2 */ "Kontaktiere den Primären $S",
        /* 3 */ "Kontaktiere den Backup $S",
        /* 4 */ "Die Applikation wird geladen...",
        /* 5 */ "Kommunikationsfehler mit dem $S. Betätigen Sie OK zum Beenden.",
        /* 6 */ "Fehler beim Aufbau der Serververbindung:",
        /* 7 */ "Server",
        /* 8 */ "Fehler",
        /* 9 */ "Betätigen Sie OK zum Beenden.",
        /* 10 */ "Der $C wird beendet",
        /* 11 */ "Parameter-Fehler. Das $C wird beendet...", 
        /* 12 */ "Abbrechen", 
        /* 13 */ "OK", 
        /* 14 */ "Eingabe", 
        /* 15 */ "Ja", 
        /* 16 */ "Nein",
        /* 17 */ "Wiederholen",
        /* 18 */ "Ignorieren",
        /* 19 */ "Keine Verbindung",
        /* 20 */ "Initialisieren Download der Datei",
        /* 21 */ "Fehler die Verarbeitung von Client-JAR-Dateien",
        /* 22 */ "Überprüfen die heruntergeladene Datei",
        /* 23 */ "Download Datei",
        /* 24 */ "Client könnte nicht erstellt das Verzeichnis zu platzieren Sie den Client-JAR-Dateien",
        /* 25 */ "Fehler beim Übertragen von Client-JAR",
        /* 26 */ "Wiederverbinden mit dem $S",
        /* 27 */ "Wiederverbinden mit dem $S, bitte warten...",
        /* 28 */ "Konnte keine Verbindung zum dem $S verbinden. Betätigen Sie OK zum Beenden.",
        /* 29 */ "$C-Sitzung hat sich bei der $S gestopp. Betätigen Sie OK zum Beenden.",
        /* 30 */ "$C-Sitzung ID mmt nicht mit der $S session ID-Sitzung ID nach der Wiederverbindung. Betätigen Sie OK zum Beenden.",
        /* 31 */ "Fehler beim Wiederverbinden mit dem $S {}",
        /* 32 */ "Wiederverbinden mit dem $S {} erfolgreich",
    };

    private static String[] swedishStrings = new String[] {
        /* 0 */ "Kontaktar $S",
        /* 1 */ "Laddar, vänligen vänta...",
        /* 2 */ "Kontaktar primär $S",
        /* 3 */ "Kontaktar backup $S",
        /* 4 */ "Laddar applikationen...",
        /* 5 */ "Kommunikationsfel med $S. Tryck OK för att avsluta.",
        /* 6 */ "Kunde inte kontakta $S:",
        /* 7 */ "Server",
        /* 8 */ "Fel",
        /* 9 */ "Tryck OK för att avsluta.",
        /* 10 */ "Avsluta $C",
        /* 11 */ "Parameterfel. Avslutar $C...", 
        /* 12 */ "Avbryt", 
        /* 13 */ "OK", 
        /* 14 */ "Enter", 
        /* 15 */ "Ja", 
        /* 16 */ "Nej", 
        /* 17 */ "Försök igen",
        /* 18 */ "Fortsätt",
        /* 19 */ "Inte ansluten",
        /* 20 */ "Initierar filnedladdning",
        /* 21 */ "Fel vid processing av klient-JAR-filer",
        /* 22 */ "Kontrollerar nedladdad fil",
        /* 23 */ "Laddar ned fil",
        /* 24 */ "Klienten kunde inte skapa biblioteket för lagring av klient-JAR-filer",
        /* 25 */ "Fel vid överföring av klient-JAR",
        /* 26 */ "Återansluter till $S",
        /* 27 */ "Återansluter till $S, vänligen vänta...",
        /* 28 */ "Kunde inte återansluta till $S . Tryck OK för att avsluta.",
        /* 29 */ "$C sessionen har gått ut vid $S. Tryck OK för att avsluta.",
        /* 30 */ "$C sessionen's ID överensstämmer inte med $S session's ID efter återanslutning. Tryck OK för att avsluta.",
        /* 31 */ "Kunde inte återansluta $S till {}",
        /* 32 */ "Återanslutning till $S {} lyckades",
    };

    /**
     * Pairs of a language code followed by its table, read two entries at a time by loadMessages.
     * Languages are matched ignoring case.
     */
    private static Object[] localeTables = {
        "sv", swedishStrings,
        "de", germanStrings,
    };

    static {
        // Runs before any get call, so a table is in place even if setup is never called.
        loadMessages();
    }
    
    static void loadMessages() {
        String[] messages = englishStrings;
        // Any failure, such as a missing user.language property making toLowerCase throw, leaves
        // English selected.
        try {
            String language = System.getProperty("user.language").toLowerCase();
            for (int i = 0; i < localeTables.length; i += 2) {
                if(language.equalsIgnoreCase((String)localeTables[i])) {
                    messages = (String[])localeTables[i + 1];
                    break;
                }
            }
        } catch(Throwable t) {
        }
        LocalizedTextStrings.messages = messages;
    }

    
    /**
     * Switches the JVM default locale and the message table to a locale string of the form
     * language or language_country. When phantom is given, the resulting default locale is logged
     * through it.
     */
    public static void setup(String locale, Phantom phantom) {
        // Null or one-character values leave the locale and messages unchanged.
        if(locale == null || locale.length() < 2) {
            return;
        }
        String language = locale.toLowerCase();
        String country = null;
        int p = locale.indexOf('_');
        // A value such as "sv_se" splits into language "sv" and country "SE". Without an
        // underscore, the whole lowercased value is the language. After a split the language part
        // is not lowercased here, but loadMessages compares it ignoring case.
        if(p >= 0) {
            language = locale.substring(0, p);
            country = locale.substring(p + 1).toUpperCase();
        }
        try {
            // A failure to set the default locale is ignored and does not stop the message table
            // from being reloaded below.
            Locale.setDefault(country == null? new Locale(language) : new Locale(language, country));
	    if(phantom != null) {
		phantom.logConsole("System locale: " + Locale.getDefault().toString());
	    }
        } catch(Throwable t) {
        }
        try {
            // loadMessages reads user.language, so the property must be set before it runs; for
            // "sv_se" this selects swedishStrings.
            System.setProperty("user.language", language);
            if(country != null) {
                System.setProperty("user.country", country);
            }
            loadMessages();
        } catch(Throwable t) {
        }
    }

    /**
     * Returns message i with its placeholders expanded, e.g. "$S" becomes "ZendaTec Server". An
     * index outside the table throws.
     */
    public static String get(int i) {
        return messages[i]
            .replace("$N", "ZendaTec")
            .replace("$C", "ZendaTec Client")
            .replace("$S", "ZendaTec Server")
            .replace("$E", "ZendaTec Editor");
    }

}
