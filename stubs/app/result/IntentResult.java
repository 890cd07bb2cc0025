/* Play services result with a resolution intent (Play services client internals, not served): the values its parcel carries. */
package app.result;

import android.content.Intent;

public class IntentResult {
    public final int versionCode;
    public final int resultCode;
    public final Intent intent;

    public IntentResult(int versionCode, int resultCode, Intent intent) {
        this.versionCode = versionCode;
        this.resultCode = resultCode;
        this.intent = intent;
    }
}
