/*
 * Opens the Pantheon app's HomeActivity with a serialized payment request and reads its serialized
 * reply back from an Intent. The caller starts the exchange with requestPayment, then passes the
 * Intent returned for that request code to getResponse.
 */
package eu.ralsaren.integrationlibrary

import android.app.Activity
import android.content.ComponentName
import android.content.Intent

class PantheonRAIntegration {

    companion object {
        fun requestPayment(
            activity: Activity,
            requests: PantheonRequests,
            requestCode: Int = 1,
        ) {
            Intent(Intent.ACTION_MAIN).also { intent ->
                intent.component =
                    ComponentName.unflattenFromString("${getCorrectAppPackageName()}/eu.ralsaren.pantheonra.view.startup.HomeActivity")
                intent.putExtra(PANTHEON_REQUEST_CODE, requests)
                activity.startActivityForResult(intent, requestCode)
            }
        }

        fun getResponse(intent: Intent): PantheonResponse? {
            return try {
                // A missing extra or a value of another type makes the cast throw, and the
                // exception is caught and returned as null.
                intent.getSerializableExtra(PANTHEON_RESPONSE_CODE) as PantheonResponse
            } catch (e: Exception) {
                null
            }
        }

        private fun getCorrectAppPackageName(): String {
            return PANTHEON_URI
        }

        const val PANTHEON_URI = "eu.ralsaren.pantheonra"
        const val PANTHEON_REQUEST_CODE = "PantheonRequest"
        const val PANTHEON_RESPONSE_CODE = "PantheonResponse"
    }
}
