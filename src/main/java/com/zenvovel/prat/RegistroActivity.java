/*
 * Hosts the registration steps in content_frame: RegistroFragment comes first, then
 * showCodeFragment and showPasswordFragment swap in the next steps. The email from the starting
 * intent is kept for fragments through getEmail, and the other public methods let fragments adjust
 * the toolbar. Up clears the stored session preferences and finishes.
 */
package com.zenvovel.prat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

public class RegistroActivity extends AppCompatActivity {
    /**
     * Starts empty but becomes null when the intent has no "email" extra, since getStringExtra
     * returns null in that case.
     */
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        email = "";

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Obtener email del Intent
        Intent intent = getIntent();
        if (intent != null) {
            email = intent.getStringExtra("email");
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new RegistroFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            // Limpiar SharedPreferences
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("Email", "");
            editor.putString("Password", "");
            editor.putString("IdUsuario", "");
            editor.putString("valido", "");
            editor.putString("registration_id", "");
            editor.commit();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public String getEmail(){
        return email;
    }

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

    /**
     * hideActionBar hides the action bar, while this makes the toolbar view visible again.
     */
    public void resetToolbar(){
        findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
    }

    /**
     * Both step switches replace without addToBackStack, so Back leaves the activity rather than
     * returning to the previous step.
     */
    public void showCodeFragment(){
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new VerificationCodeFragment()).commit();
    }

    public void showPasswordFragment(){
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new PasswordFragment()).commit();
    }
}
