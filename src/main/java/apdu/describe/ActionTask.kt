package apdu.describe

import android.os.AsyncTask

/**
 * AsyncTask implementation that executes a function in the background.
 */
class ActionTask(val action: () -> Unit) : AsyncTask<Void, Void, Void>() {

    override fun doInBackground(vararg parameters: Void?): Void? {
        action()
        return null
    }
}
