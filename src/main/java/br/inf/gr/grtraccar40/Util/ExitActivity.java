/*
 * exit starts this activity, and onCreate then ends it together with its task.
 */
package br.inf.gr.grtraccar40.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Closes the app: started on a fresh task, it finishes and removes that task.
 */
public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes this activity and takes its task out of the recent-apps list in one call.
        finishAndRemoveTask();
    }

    /**
     * An instance method that uses only the context passed in, so a caller needs an ExitActivity
     * object to call it.
     */
    public void exit(Context context) {
        Intent intent = new Intent(context, ExitActivity.class);
        // NEW_TASK lets a context that is not an activity start this. CLEAR_TASK first empties
        // that task, and EXCLUDE_FROM_RECENTS keeps it out of the recents screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }
}
