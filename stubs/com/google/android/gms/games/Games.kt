// Stand-in for Google Play Games, which is not served here: no games service is asked; unlocked
// achievements and submitted scores are kept in this process, and the screens that would show them
// are intents that carry them.
package com.google.android.gms.games

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class Player(val displayName: String)

class GamesClient internal constructor() {
    var popupGravity = 0
        private set
    var popupView: View? = null
        private set

    fun setGravityForPopups(gravity: Int) {
        popupGravity = gravity
    }

    fun setViewForPopups(view: View) {
        popupView = view
    }
}

class AchievementsClient internal constructor() {
    private val unlocked = linkedSetOf<String>()

    fun unlock(id: String) {
        unlocked += id
    }

    /** Extra EXTRA_IDS lists the unlocked ids. */
    val achievementsIntent: Task<Intent>
        get() = Tasks.forResult(Intent(ACTION).putStringArrayListExtra(Games.EXTRA_IDS, ArrayList(unlocked)))

    companion object {
        const val ACTION = "com.google.android.gms.games.stand_in.ACHIEVEMENTS"
    }
}

class LeaderboardsClient internal constructor() {
    private val scores = linkedMapOf<String, MutableList<Long>>()

    fun submitScore(id: String, score: Long) {
        scores.getOrPut(id) { mutableListOf() } += score
    }

    /** Extra EXTRA_IDS lists the leaderboards; each id is also an extra with its scores. */
    val allLeaderboardsIntent: Task<Intent>
        get() = Tasks.forResult(Intent(ACTION).putStringArrayListExtra(Games.EXTRA_IDS, ArrayList(scores.keys)).also { intent ->
            scores.forEach { (id, list) -> intent.putExtra(id, list.toLongArray()) }
        })

    companion object {
        const val ACTION = "com.google.android.gms.games.stand_in.LEADERBOARDS"
    }
}

class PlayersClient internal constructor(private val account: GoogleSignInAccount) {
    val currentPlayer: Task<Player>
        get() = Tasks.forResult(Player(account.displayName))
}

object Games {
    const val EXTRA_IDS = "ids"
    private val gamesClient = GamesClient()
    private val achievementsClient = AchievementsClient()
    private val leaderboardsClient = LeaderboardsClient()

    fun getGamesClient(activity: Activity, account: GoogleSignInAccount) = gamesClient

    fun getAchievementsClient(context: Context, account: GoogleSignInAccount) = achievementsClient

    fun getLeaderboardsClient(context: Context, account: GoogleSignInAccount) = leaderboardsClient

    fun getPlayersClient(context: Context, account: GoogleSignInAccount) = PlayersClient(account)
}
