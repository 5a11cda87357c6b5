/*
 * Hosts the file selector: on creation it loads the layout, swaps a new FileSelectorFragment into
 * the fragment container and makes that container visible.
 */
package com.obtenor.meetingpad.fileselector.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.obtenor.meetingpad.R;
import com.obtenor.meetingpad.fileselector.fragment.FileSelectorFragment;

public class PathSelectorActivity extends AppCompatActivity {

  private FileSelectorFragment pathSelectorFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_path_select);
    pathSelectorFragment = new FileSelectorFragment();
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    // replace rather than add, so any fragment already in the container, such as one restored
    // after recreation, is removed before the new one goes in.
    ft.replace(R.id.fragment, pathSelectorFragment);
    ft.commit();

    findViewById(R.id.fragment).setVisibility(View.VISIBLE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    finish();
  }
}
