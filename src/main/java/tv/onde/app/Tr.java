package tv.onde.app;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * UI strings by device language. The code writes them in French; any other language gets the
 * English text kept here, and a text with no entry is returned as given.
 */
final class Tr {
    private static final Map<String, String> EN = new HashMap<>();
    static {
        EN.put("Fermer", "Close");
        EN.put("Passer le générique", "Skip intro");
        EN.put("Reconnexion…", "Reconnecting…");
        EN.put("Lecture impossible pour le moment. Réessayez plus tard.",
                "Playback is not possible right now. Please try again later.");
    }

    private Tr() {}

    static String t(Context c, String text) {
        String lang = c.getResources().getConfiguration().getLocales().get(0).getLanguage();
        if (lang.equals("fr")) return text;
        String en = EN.get(text);
        return en != null ? en : text;
    }
}
