/*
 * Drives the home-screen widget: the provider reacts to system widget broadcasts and to two custom
 * refresh actions, and for each widget ID builds a RemoteViews tree. Its buttons launch
 * PadActivity with an action string, and ViewsService fills its note list. onUpdate and the
 * ACTION_REFRESH branch of onReceive both lead into updateAppWidget. That method binds the click
 * intents, switches between the list and the empty-note text, and attaches the remote adapter and
 * the item-click template.
 */
package com.obtenor.draw.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.obtenor.draw.NoteConstants
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.paint.utils.Utils
import com.obtenor.paint.utils.XLog
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import java.util.UUID

/**
 * Implementation of App Widget functionality.
 */
class AppWidget : AppWidgetProvider() {
    /**
     * Builds one button's launch intent: PadActivity with the given action plus IS_WIDGET_OPEN,
     * and NEW_TASK because the start comes from outside an activity. A random UUID's hash gives
     * each call its own request code, so FLAG_UPDATE_CURRENT never rewrites one button's intent
     * with another's. PushAutoTrackHelper is handed the same code, intent and flags before and
     * after creation.
     */
    private fun getPendingIntent(context: Context, action: String): PendingIntent {
        val intent = Intent()
        intent.setClass(context, PadActivity::class.java)
        intent.action = action
        intent.putExtra(IS_WIDGET_OPEN, true) // -> pad_activity
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val requestCode = UUID.randomUUID().hashCode()
        PushAutoTrackHelper.hookIntentGetActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        PushAutoTrackHelper.hookPendingIntentGetActivity(pendingIntent, context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        return pendingIntent
    }

    override fun onAppWidgetOptionsChanged(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetId: Int, newOptions: Bundle?) {

        XLog.dbg("onAppWidgetOptionsChanged")
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        XLog.dbg("onDeleted")
    }

    override fun onDisabled(context: Context?) {
        super.onDisabled(context)
        XLog.dbg("onDisabled")
    }

    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        XLog.dbg("onEnabled")
    }

    /**
     * ACTION_REFRESH reloads list data for every widget ID of this provider and rebuilds each
     * widget with the refresh layout shown first. REFRESH only reloads the list data. Every
     * intent, these included, then goes to the base class, which dispatches the standard widget
     * broadcasts to onUpdate, onDeleted and the others. context must be non-null on both branches.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        XLog.dbg("onReceive: action = $action")
        if (ACTION_REFRESH == action) {
            val manager = AppWidgetManager.getInstance(context)
            XLog.dbg("AppWidget: manager = ${manager.hashCode()}")
            val componentName = ComponentName(context!!, AppWidget::class.java)
            manager.notifyAppWidgetViewDataChanged(manager.getAppWidgetIds(componentName), R.id.lv_notes)
            manager.getAppWidgetIds(componentName).forEach { appWidgetId ->
                updateAppWidget(context, manager, appWidgetId, true)
            }
        } else if (REFRESH == action) {
            val manager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context!!, AppWidget::class.java)
            manager.notifyAppWidgetViewDataChanged(manager.getAppWidgetIds(componentName), R.id.lv_notes)
        }
        super.onReceive(context, intent)
    }

    override fun onRestored(context: Context?, oldWidgetIds: IntArray?, newWidgetIds: IntArray?) {
        super.onRestored(context, oldWidgetIds, newWidgetIds)
        XLog.dbg("onRestored")
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {

        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    /**
     * Rebuilds one widget from scratch. With showRefreshLayout, refresh_layout is pushed first and
     * Utils.sleep(10) pauses before the full layout replaces it.
     */
    internal fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, showRefreshLayout: Boolean = false) {
        // Construct the RemoteViews object
        var views: RemoteViews
        if (showRefreshLayout) {
            views = RemoteViews(context.packageName, R.layout.refresh_layout)
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Utils.sleep(10)
        }

        // Construct the RemoteViews object
        views = RemoteViews(context.packageName, R.layout.app_widget_layout)

        // Each action is bound to both its row container and its button, so a tap on either sends
        // the same action. The title bar and the empty-list text both use ACTION_OPEN.
        views.setOnClickPendingIntent(R.id.ll_create_a4, getPendingIntent(context, ACTION_CREATE_A4))
        views.setOnClickPendingIntent(R.id.bt_create_a4, getPendingIntent(context, ACTION_CREATE_A4))
        views.setOnClickPendingIntent(R.id.ll_create_unlimited, getPendingIntent(context, ACTION_CREATE_UNLIMITED))
        views.setOnClickPendingIntent(R.id.bt_create_unlimited, getPendingIntent(context, ACTION_CREATE_UNLIMITED))
        views.setOnClickPendingIntent(R.id.ll_import_pdf, getPendingIntent(context, ACTION_IMPORT_PDF))
        views.setOnClickPendingIntent(R.id.bt_import_pdf, getPendingIntent(context, ACTION_IMPORT_PDF))
        views.setOnClickPendingIntent(R.id.ll_title_layout, getPendingIntent(context, ACTION_OPEN))
        views.setOnClickPendingIntent(R.id.tv_notes_none, getPendingIntent(context, ACTION_OPEN))

        // Makes the list's WidgetFactory run onDataSetChanged and copy historyNotes again.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lv_notes)
        XLog.dbg("mCount = ${ViewsService.WidgetFactory.mCount}")
        // With zero history notes, the list is hidden and tv_notes_none is shown in its place.
        if (NoteBaseActivity.historyNote.historyNotes.size <= 0) {
            views.setViewVisibility(R.id.lv_notes, View.GONE)
            views.setViewVisibility(R.id.tv_notes_none, View.VISIBLE)
        } else {
            views.setViewVisibility(R.id.lv_notes, View.VISIBLE)
            views.setViewVisibility(R.id.tv_notes_none, View.GONE)
        }

        // Set intent for list view
        val intent = Intent(context, ViewsService::class.java)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Extras are ignored when intents are compared, so encoding the whole intent, widget ID
        // included, into its data URI makes the adapter intent distinct for each widget.
        intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
        views.setRemoteAdapter(R.id.lv_notes, intent)

        // Template for list-item clicks: on a tap, each row's fill-in intent from
        // WidgetFactory.getViewAt adds the note path. The data URI is set before the action, so it
        // encodes only the component.
        val intentTemplate = Intent(context, PadActivity::class.java)
        intentTemplate.data = Uri.parse(intentTemplate.toUri(Intent.URI_INTENT_SCHEME))
        intentTemplate.action = NoteConstants.INTENT_ACTION_OPEN_NOTE
        val requestCode = UUID.randomUUID().hashCode()
        PushAutoTrackHelper.hookIntentGetActivity(context, requestCode, intentTemplate, PendingIntent.FLAG_UPDATE_CURRENT)
        val pendingIntent = PendingIntent.getActivity(context, requestCode, intentTemplate, PendingIntent.FLAG_UPDATE_CURRENT)
        PushAutoTrackHelper.hookPendingIntentGetActivity(pendingIntent, context, requestCode, intentTemplate, PendingIntent.FLAG_UPDATE_CURRENT)
        views.setPendingIntentTemplate(R.id.lv_notes, pendingIntent)

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * ACTION_NULL is written back by onWidgetOpen once an action is handled. IS_WIDGET_OPEN is the
     * extra key that marks a launch from the widget.
     */
    companion object {
        const val REFRESH = "refresh"
        const val ACTION_NULL = "null"
        const val ACTION_CREATE_A4 = "action_create_a4"
        const val ACTION_CREATE_UNLIMITED = "action_create_unlimited"
        const val ACTION_IMPORT_PDF = "action_import"
        const val ACTION_OPEN = "action_open"
        const val ACTION_REFRESH = "action_refresh"

        const val IS_WIDGET_OPEN = "is_widget_open"

        var i = 0
    }
}
