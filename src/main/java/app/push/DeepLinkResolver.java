/*
 * Turns push payload extras into an intent to launch, or into null when no intent applies.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class DeepLinkResolver {

    public Intent resolveIntent(Context context, Bundle bundle) {

        Intent newIntent = null;

        // Keys are checked in the order native, web, maido, url, and only the first key present
        // counts. A bundle that also has native, web or maido therefore never reaches url, and
        // only url produces an intent.
        if (bundle.containsKey("native")) {
            String native_str = bundle.getString("native");

            if (native_str.equals("top") || native_str.equals("booking")) {
                // nop
            } else if (native_str.equals("Questionnaire")) {
                // nop
            }
        } else if (bundle.containsKey("web")) {
            // nop
            String web = bundle.getString("web");
        } else if (bundle.containsKey("maido")) {
            // nop
        } else if (bundle.containsKey("url")) {
            newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(bundle.getString("url")));
        }

        return newIntent;
    }
}
