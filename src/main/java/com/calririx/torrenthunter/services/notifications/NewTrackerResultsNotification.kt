/*
 * Builds, posts and removes one notification for each search query that lists newly found result
 * titles. The public notify assembles the notification: a title from the query, a content line and
 * inbox lines from the titles, a tap that reopens that search, and an action that opens the search
 * manager. It then hands the notification to the private notify, which registers the channel on
 * API 26+ and posts it. Posting and cancel both find the notification by a tag built from the
 * query plus one fixed id, so a new post for the same query replaces the old one.
 */
package com.calririx.torrenthunter.services.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.calririx.torrenthunter.R
import com.calririx.torrenthunter.activities.TorrentSearchActivity
import com.calririx.torrenthunter.activities.TorrentSearchManagerActivity
import java.util.Date

/**
 * Shows/hides the "new tracker results" notification.
 */
object NewTrackerResultsNotification {
    /**
     * The same id is used for every query; the query-based tag is what keeps the notifications
     * apart.
     */
    private const val NOTIFICATION_ID: Int = 0
    private const val NOTIFICATION_TAG_BASE = "NewTrackerResults"
    /**
     * Expands to "NewTrackerResults_CHANNEL" and is used both to build the notification and to
     * register the channel.
     */
    private const val NOTIFICATION_CHANNEL_ID = "${NOTIFICATION_TAG_BASE}_CHANNEL";

    fun notify(context: Context,
               rawQuery: String,
               numberOfNewResults: Int,
               queryPerformanceDate: Date,
               newResultTitles: List<String>) {
        // The raw query is put into the localized title template.
        val title = context.getString(R.string.new_tracker_results_notification_title_template, rawQuery);

        val style = getNotificationStyle(newResultTitles)

        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setDefaults(Notification.DEFAULT_ALL)
            .setSmallIcon(R.drawable.ic_new_tracker_results_notification)
            .setContentTitle(title)
            .setContentText(newResultTitles.joinToString())
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setTicker(rawQuery)
            .setNumber(numberOfNewResults)
            .setWhen(queryPerformanceDate.time)
            .setContentIntent(
                // One request code per query, so each notification keeps its own query extra
                PendingIntent.getActivity(
                    context,
                    rawQuery.hashCode(),
                    Intent(context, TorrentSearchActivity::class.java).apply {
                        // Passes the query so that tapping the notification opens the search
                        // screen for that same query.
                        putExtra(TorrentSearchActivity.QUERY_EXTRA, rawQuery)
                    },
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setStyle(style)
            .addAction(
                R.drawable.ic_list_white_24dp,
                context.getString(R.string.action_open_search_manager),
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, TorrentSearchManagerActivity::class.java).apply {
                        // This action uses request code 0 in every notification, so all of them
                        // share one PendingIntent; this works because its extra is always true.
                        putExtra(TorrentSearchManagerActivity.EXTRA_STARTED_VIA_NOTIFICATION, true)
                    },
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setAutoCancel(true)

        // The query is passed on so the private notify can derive the tag from it.
        notify(context, builder.build(), rawQuery)
    }

    private fun notify(context: Context, notification: Notification, rawQuery: String) {
        val nm = getNotificationManager(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            val name = context.getString(
                R.string.new_tracker_results_notification_channel_description
            )
            // This runs on every post; registering an id that already exists does not create a
            // second channel.
            nm.createNotificationChannel(
                NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    name,
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
        // If a notification with this tag and id is still showing, it is updated in place and no
        // new entry appears.
        nm.notify(getNotificationTag(rawQuery), NOTIFICATION_ID, notification)
    }

    /**
     * The query must be exactly the string passed to notify, or the tag will differ and nothing is
     * removed.
     */
    fun cancel(context: Context, query: String) {
        getNotificationManager(context).cancel(getNotificationTag(query), NOTIFICATION_ID)
    }

    /**
     * Each title becomes one expanded line, in list order. An empty list gives a style with no
     * lines.
     */
    private fun getNotificationStyle(newResultTitles: List<String>): NotificationCompat.Style {
        val style = NotificationCompat.InboxStyle()
        newResultTitles.forEach { title ->
            style.addLine(title)
        }
        return style
    }

    /**
     * For example, the query "linux iso" gives the tag "NewTrackerResults_linux iso".
     */
    private fun getNotificationTag(query: String): String {
        return "${NOTIFICATION_TAG_BASE}_$query"
    }

    private fun getNotificationManager(context: Context): NotificationManager {
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
}
