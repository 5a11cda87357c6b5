/*
 * Shows a help page in a SkillsWebView and adds an in-page text search with next and previous
 * buttons and a "current/total" match counter. Queries from the search button or the keyboard's
 * search action both go through findAllAsync, and the web view's FindListener updates the counter.
 * The back key first returns the web view to its guidance page. Only a back press while already on
 * that page can open PadActivity, when the note-activity flag is set. The web view is destroyed
 * before the activity finishes tearing down.
 */
package com.obtenor.draw.file.activity

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.obtenor.draw.BaseActivity
import com.obtenor.draw.PadActivity
import com.obtenor.draw.R
import com.obtenor.draw.activity.NoteBaseActivity
import com.obtenor.draw.sensors.SensorsCollection
import com.obtenor.draw.views.SkillsWebView
import com.obtenor.paint.utils.hide
import com.obtenor.paint.utils.show
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataIgnoreTrackAppClick

@SensorsDataIgnoreTrackAppClick
class SkillsActivity : BaseActivity() {

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_skills)
        findViewById<View>(R.id.back)?.setOnClickListener {
            finish()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        val content = findViewById<SkillsWebView>(R.id.content)
        val abrowser = findViewById<View>(R.id.open_in_broswer)
        // Hands the page currently loaded in the web view to another app through an ACTION_VIEW
        // intent; any exception from parsing the URL or starting the activity is caught, and the
        // click is tracked either way.
        abrowser.setOnClickListener{
            try {
                val intent = Intent()
                intent.action = "android.intent.action.VIEW"
                val contentUrl: Uri? = Uri.parse(content.url)
                intent.data = contentUrl
                startActivity(intent)

            }catch (e: java.lang.Exception){
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        val et_search = findViewById<EditText>(R.id.et_search)
        val search = findViewById<View>(R.id.search)
        val position_hint = findViewById<TextView>(R.id.position_hint)
        // Called for findAllAsync and findNext results; the counter is shown only once counting
        // has finished, so partial counts are never displayed.
        content.setFindListener(object : WebView.FindListener{
            override fun onFindResultReceived(activeMatchOrdinal: Int, numberOfMatches: Int, isDoneCounting: Boolean) {
                if (isDoneCounting) {
                    position_hint.show()
                    // activeMatchOrdinal is zero-based, so the second of seven matches reads
                    // "2/7".
                    position_hint.text = "${activeMatchOrdinal + 1}/${numberOfMatches}"
                }else{
                    position_hint.hide()
                }
            }
        })
        search.setOnClickListener {
            // The query goes to SensorsCollection.skillsSearch even when empty; only a non-empty
            // query starts a search, whose results arrive through the FindListener above.
            var text: String = et_search.text.toString()
            SensorsCollection.skillsSearch(text)
            if (text.length > 0) {
                content.findAllAsync(text)
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }
        // Repeats the search-button path for the keyboard's search action; returning true marks
        // every editor action as handled, not only search.
        et_search.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                var text: String = et_search.text.toString()
                SensorsCollection.skillsSearch(text)
                if (text.length > 0) {
                    content.findAllAsync(text)
                }
            }
            true
        }
        findViewById<View>(R.id.next).setOnClickListener {
            // findNext steps through the matches of the last findAllAsync, forward with true and
            // backward with false (see prev below).
            content.findNext(true)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

        findViewById<View>(R.id.prev).setOnClickListener {
            content.findNext(false)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
        }

    }

    override fun onDestroy() {
        // Runs before super.onDestroy so the web view is still reachable through findViewById when
        // destroyWebView is called.
        findViewById<SkillsWebView>(R.id.content)?.destroyWebView()
        super.onDestroy()
    }

    /**
     * Back is handled on key up: away from the guidance page it reloads the home page and consumes
     * the event, so the activity stays open.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val skillsWeb = findViewById<SkillsWebView>(R.id.content)

            // Compares against the fixed guidance-page URL; any other page, including a null URL,
            // counts as "away".
            if("http://manual.example/user_manual/index.html#/new_guidance" != skillsWeb.getUrl()){
                skillsWeb.reloadHome()
                return true;
            }

            //跳转笔记
            if(NoteBaseActivity.currentIsNoteActivity){
                // Reached only when already on the guidance page; the event is still passed to
                // super afterwards.
                startPadActivity()
            }
        }
        return super.onKeyUp(keyCode, event)
    }


    /**
     * Starts PadActivity through an explicit component; if that fails, a toast shows the failure
     * text followed by the exception's class name.
     */
    fun startPadActivity() {
        try {
            val intent = Intent()
            val cName = ComponentName(this, PadActivity::class.java)
            intent.component = cName
            startActivity(intent)
            startActivityTransition()
        } catch (e: Exception) {
            showToast(resources.getString(R.string.failed) + ". " + e.javaClass.toString())
        }
    }
}
