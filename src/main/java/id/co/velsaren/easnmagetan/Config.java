package id.co.velsaren.easnmagetan;

/**
 * Values shared by the screens.
 */
public class Config {
    /**
     * Month names for the history dates. Index 0 is January, so month m is BulanText[m - 1].
     */
    public static final String[] BulanText = {"Januari", "Februari", "Maret", "April", "Mei", "Juni",
            "Juli", "Agustus", "September", "Oktober", "November", "Desember"};
}
