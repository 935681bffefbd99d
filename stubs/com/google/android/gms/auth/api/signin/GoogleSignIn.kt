// Stand-in for Google sign-in, which is not served here: no account service is asked; the device
// has one player account, and a silent sign-in always completes with it.
package com.google.android.gms.auth.api.signin

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInAccount(val displayName: String)

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        fun build() = GoogleSignInOptions()
    }

    companion object {
        val DEFAULT_GAMES_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInClient internal constructor() {
    fun silentSignIn(): Task<GoogleSignInAccount> {
        GoogleSignIn.lastSignedIn = GoogleSignIn.deviceAccount
        return Tasks.forResult(GoogleSignIn.deviceAccount)
    }
}

object GoogleSignIn {
    internal val deviceAccount = GoogleSignInAccount("Player")
    internal var lastSignedIn: GoogleSignInAccount? = null

    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient()

    /** Null until a sign-in has completed. */
    fun getLastSignedInAccount(context: Context) = lastSignedIn
}
