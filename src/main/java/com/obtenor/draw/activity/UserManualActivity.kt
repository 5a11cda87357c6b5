package com.obtenor.draw.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obtenor.draw.file.activity.SkillsActivity

/**
 * The user manual entry of the bookshelf side menu: opens the help pages (SkillsActivity) and
 * closes itself.
 */
class UserManualActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, SkillsActivity::class.java))
        finish()
    }
}
