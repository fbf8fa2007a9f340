package app.strings;

import jp.co.quarotia.R;

/** The app's icon resources used by its notifications. */
public final class AppResources {
    public static final int push_ico = R.drawable.push_ico;
    public static final int ic_launcher = R.mipmap.ic_launcher;

    private AppResources() {
    }
}
