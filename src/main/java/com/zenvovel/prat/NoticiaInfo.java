/*
 * Displays one news item received as the Parcelable extra "noticia": its HTML body in a WebView, a
 * "date: title" heading and, when present, a featured image. The image path is turned into a full
 * server URL. With storage permission, Volley downloads it as a bitmap, saveBitmap writes it to a
 * JPEG file, Glide shows that file, and a tap opens it in an external viewer. Without permission
 * the activity asks for it under request code 102, and onRequestPermissionsResult either takes the
 * same path or lets Glide load the URL directly. Image requests carry the tag "NoticiaInfo" and
 * are cancelled in onDestroy.
 */
package com.zenvovel.prat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageRequest;
import com.zenvovel.prat.model.Noticia;

import java.io.File;
import java.io.FileOutputStream;

public class NoticiaInfo extends AppCompatActivity {
    private Noticia noticia;
    private ImageView featuredImage;
    private ProgressBar progressBar;
    /**
     * Full image URL once onCreate prefixes the server address; the permission result handler
     * reuses it.
     */
    private String imageUrl;
    private ImageRequest imageRequest;
    /**
     * JPEG written by saveBitmap; the click listener opens this file.
     */
    private File imageFile;
    private Boolean permissionGranted = false;
    private Bitmap bitmap;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_noticia);

        // Comprobar permisos
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            permissionGranted = true;
        }

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // The Up arrow is handled in onOptionsItemSelected, which finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.noticias));

        noticia = getIntent().getParcelableExtra("noticia");

        WebView webView = (WebView) findViewById(R.id.content);
        // A null base URL makes the WebView use about:blank, so relative links or images in the
        // HTML have no server base.
        webView.loadDataWithBaseURL(null, noticia.content, "text/html", "utf-8", null);

        TextView title = (TextView) findViewById(R.id.title);
        // The heading joins date and title with a colon and a space, so date D and title T give
        // "D: T".
        title.setText(noticia.date + ": " + noticia.title);

        featuredImage = (ImageView) findViewById(R.id.featuredImg);
        progressBar = (ProgressBar) findViewById(R.id.pBar);
        progressBar.setBackgroundColor(MyApp.getInstance().getPrimaryColor());
        progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.personal), PorterDuff.Mode.SRC_IN);

        imageUrl = noticia.image;

        // The image field holds the literal text "null" when the item has no image.
        if(!TextUtils.equals(imageUrl,"null")) {
            // For example, an image path "img/a.jpg" becomes SERVIDOR_URL + "/img/a.jpg".
            imageUrl = getResources().getString(R.string.SERVIDOR_URL) + "/" + imageUrl;
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);

            if (permissionGranted) {
                loadImage();
            } else {
                // Request code 102 is matched in onRequestPermissionsResult, which continues the
                // image load once the user answers.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        102);
            }
        }else{
            // When there is no image, both the image view and the bar are removed from the layout.
            featuredImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void loadImage() {
        // A max width and height of 0 tell Volley to keep the bitmap at its decoded size, so the
        // scale type has no effect on the download.
        imageRequest = new ImageRequest(imageUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        bitmap = response;
                        // The file is named after the news id, so id 7 gives temp7.jpg and
                        // reopening the same item overwrites its earlier copy.
                        imageFile = saveBitmap(bitmap,"temp" + noticia.id,getApplicationContext());
                        // Glide loads the saved file, not the bitmap in memory, sized to the
                        // view's current width with the height left at its original value, and
                        // fit-centered.
                        Glide.with(NoticiaInfo.this)
                                .load(imageFile)
                                .fitCenter()
                                .override(featuredImage.getWidth(), Target.SIZE_ORIGINAL)
                                .into(featuredImage);
                        progressBar.setVisibility(View.GONE);

                        // Añadir al ImageView un listener para abrir la imagen a tamaño completo
                        featuredImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                // The file URI and a generic image MIME type let any installed
                                // image viewer handle the ACTION_VIEW intent.
                                intent.setDataAndType(Uri.fromFile(imageFile), "image/*");
                                startActivity(intent);
                            }
                        });
                    }
                }, 0, 0,
                ImageView.ScaleType.CENTER_CROP,
                null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        String message = error.toString();
                        // A missing connection is shown with the app's own message; other errors
                        // show Volley's toString text.
                        if ( error instanceof com.android.volley.NoConnectionError ) {
                            message = getResources().getString(R.string.msg_no_conexion);
                        }
                        VolleyLog.e("NoticiaInfo", "Error: " + message);
                        Snackbar.make(featuredImage,"ERROR: " + message, Snackbar.LENGTH_LONG).show();
                    }
                });
        // The tag links this request to the cancelPendingRequests call in onDestroy.
        MyApp.getInstance().addToRequestQueue(imageRequest, "NoticiaInfo");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelar todas las peticiones en cola con el tag "NoticiaInfo"
        MyApp.getInstance().cancelPendingRequests("NoticiaInfo");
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
     * Writes the bitmap as JPEG at quality 90. It goes into a "clubimages" folder at the external
     * storage root when that storage is mounted, otherwise into the app cache directory, and the
     * folder is created if needed. Any existing file of that name is deleted first. Exceptions
     * while writing are printed and the File is returned anyway, so the caller always gets the
     * target path.
     */
    private static File saveBitmap(Bitmap bitmap, String file_name, Context context) {
        File directory;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdCardDirectory = Environment.getExternalStorageDirectory();
            directory = new File(sdCardDirectory, "clubimages");
        } else {
            directory = context.getCacheDir();
        }
        if(!directory.exists()){
            directory.mkdirs();
        }
        // The path is built as folder + separator + name + ".jpg", for example
        // clubimages/temp7.jpg.
        File file = new File(directory + File.separator + file_name + ".jpg");
        if (file.exists()) file.delete ();
        try
        {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return file;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 102: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant the normal download-and-save path runs.
                    permissionGranted = true;
                    loadImage();
                } else {
                    // On denial or cancellation nothing is saved: Glide loads the URL straight
                    // into the view at 300 px wide, and no click listener is set.
                    permissionGranted = false;
                    progressBar.setVisibility(View.GONE);
                    Glide.with(this).load(imageUrl).override(300, Target.SIZE_ORIGINAL).into(featuredImage);
                }
            }
        }
    }
}
