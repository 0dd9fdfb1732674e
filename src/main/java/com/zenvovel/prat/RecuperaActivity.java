/*
 * Hosts RecoverPasswordFragment in the content_frame of the shared main layout and offers
 * action-bar helpers that the fragment can call; Up finishes the activity.
 */
package com.zenvovel.prat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class RecuperaActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Runs on every onCreate, including recreation after a configuration change, so a new
        // fragment instance replaces any restored one.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new RecoverPasswordFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each helper acts on the support action bar that onCreate installs from the toolbar.
     */
    public void setActionBarTitle(String title){
        getSupportActionBar().setTitle(title);
    }

    public void setHomeUpEnabled(boolean value){
        getSupportActionBar().setDisplayHomeAsUpEnabled(value);
        getSupportActionBar().setHomeButtonEnabled(value);
    }

    public void hideActionBar(){
        getSupportActionBar().hide();
    }
}
