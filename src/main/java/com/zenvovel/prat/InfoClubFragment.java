/*
 * Shows an information screen built from the configuration returned by
 * MyApp.getInstance().getConfig(): a title, flipping images, phones, email, description, address,
 * a map icon, web and social icons and a legal-conditions link. onCreate records whether
 * CALL_PHONE is already held, and onCreateView fills the views and wires each icon to an implicit
 * Intent. Tapping the phone icon either calls at once or asks for the permission under request
 * code 101. onRequestPermissionsResult then updates the shared callPermissionGranted flag and
 * places the pending call. A null or empty phone, email, website or social value hides its row or
 * icon instead of wiring a click.
 */
package com.zenvovel.prat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

public class InfoClubFragment extends Fragment {

    protected View rootView;
    /**
     * Tells the phone icon whether to call directly or ask first; it is set in onCreate when the
     * permission is already held and rewritten by the permission callback.
     */
    private Boolean callPermissionGranted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The permission is read only here and in onRequestPermissionsResult, so the flag reflects
        // the state at creation or at the last request.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            callPermissionGranted = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The inflated view is kept across view re-creation. When it is reused while still
        // attached to its old parent it must be detached first, or adding it to the new container
        // would throw.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.info_club, container, false);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        ((MainActivity)getActivity()).resetToolbar();
        ((MainActivity)getActivity()).setToolbarTitle(getResources().getString(R.string.info));
        ((MainActivity)getActivity()).setActionBarButtonsEnabled(false);

        // Titulo
        TextView textView = ((TextView) rootView.findViewById(R.id.title));
        // The same config name is reused, trimmed, as the marker label in the map Intent below.
        textView.setText(MyApp.getInstance().getConfig().getName());

        // Imagenes
        ((ViewFlipper)rootView.findViewById(R.id.flipper1)).startFlipping();

        // telefono
        TextView tv = ((TextView) rootView.findViewById(R.id.telefonos));
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.layout_telefonos);
        // The phones value is one string: it is shown as-is and also placed whole after "tel:" in
        // makeCall.
        final String phones = MyApp.getInstance().getConfig().getPhones();

        // INVISIBLE hides the row but keeps its space in the layout, unlike GONE, so the rows
        // below do not move up.
        if (phones != null && phones.length() > 0) {
            tv.setText(phones);
            layout.setVisibility(View.VISIBLE);
            ImageView img = (ImageView) rootView.findViewById(R.id.imgTel);
            img.setColorFilter(ContextCompat.getColor(getActivity(), R.color.personal));
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callPermissionGranted) {
                        makeCall();
                    } else {
                        // Calling requestPermissions on the fragment routes the answer to this
                        // fragment's onRequestPermissionsResult, and 101 must match the case
                        // handled there.
                        requestPermissions(
                                new String[]{android.Manifest.permission.CALL_PHONE}, 101);
                    }
                }
            });
        } else {
            layout.setVisibility(View.INVISIBLE);
        }

        // Email
        tv = ((TextView) rootView.findViewById(R.id.eMail));
        layout = (LinearLayout) rootView.findViewById(R.id.layout_email);
        final String email = MyApp.getInstance().getConfig().getEmail();

        if (email != null && email.length() > 0) {
            tv.setText(email);
            layout.setVisibility(View.VISIBLE);
            ImageView img = (ImageView) rootView.findViewById(R.id.imgMail);
            img.setColorFilter(ContextCompat.getColor(getActivity(), R.color.personal));
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // EXTRA_EMAIL takes an array of recipient addresses, so the single trimmed
                    // address is wrapped in a one-element array.
                    intent.setType("text/plain").putExtra(Intent.EXTRA_EMAIL, new String[]{
                            email.trim()});
                    // resolveActivity returns null when no installed app handles the Intent; the
                    // tap then does nothing instead of throwing ActivityNotFoundException.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            });

        } else {
            layout.setVisibility(View.INVISIBLE);
        }

        // Descripción
        tv = ((TextView) rootView.findViewById(R.id.descripcion));
        tv.setText(MyApp.getInstance().getConfig().getDescription());

        // Direccion
        tv = ((TextView) rootView.findViewById(R.id.direccion));
        tv.setText(MyApp.getInstance().getConfig().getAddress());

        // Imagen
        ImageView iview = (ImageView) rootView.findViewById(R.id.imgMap);
        iview.setColorFilter(ContextCompat.getColor(getActivity(), R.color.personal));

        // The map icon is always wired, without any check on the configured coordinates.
        iview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Builds a geo query URI that centres on the query result with a label. Example:
                // latitude 41.5, longitude 2.1 and name " Club " give
                // "geo:0,0?q=41.5,2.1(Club)&zoom=14".
                intent.setData(Uri.parse("geo:0,0?q="+Float.toString(MyApp.getInstance().getConfig().getLatitude()).trim()+","+Float.toString(MyApp.getInstance().getConfig().getLongitude()).trim()+"("+MyApp.getInstance().getConfig().getName().trim()+")&zoom=14"));
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });

        iview = (ImageView) rootView.findViewById(R.id.imgWeb);
        final String website = MyApp.getInstance().getConfig().getWebsite();
        if (website != null && website.length() > 0) {
            iview.setColorFilter(ContextCompat.getColor(getActivity(), R.color.personal));
            iview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(website.trim().indexOf("http") > -1 ? website.trim() : "http://"+website.trim()));
                    startActivity(intent);
                }
            });
            iview.setVisibility(View.VISIBLE);
        } else {
            iview.setVisibility(View.INVISIBLE);
        }

        iview = (ImageView) rootView.findViewById(R.id.img_fb);
        final String facebook = MyApp.getInstance().getConfig().getFacebook();
        if (facebook != null && facebook.length() > 0) {
            iview.setColorFilter(ContextCompat.getColor(getActivity(), R.color.personal));
            iview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // A bare handle is appended to the fixed profile base URL, so "myclub" becomes
                    // that base followed by "myclub", while a full URL is kept as given.
                    intent.setData(Uri.parse(facebook.trim().indexOf("http") > -1 ? facebook.trim() : "https://es-es.facebook.com/"+facebook.trim()));
                    startActivity(intent);
                }
            });
            iview.setVisibility(View.VISIBLE);
        } else {
            iview.setVisibility(View.INVISIBLE);
        }

        iview = (ImageView) rootView.findViewById(R.id.imgTw);
        final String twitter = MyApp.getInstance().getConfig().getTwitter();
        if (twitter != null && twitter.length() > 0) {
            iview.setColorFilter(ContextCompat.getColor(getActivity(), R.color.personal));
            iview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(twitter.trim().indexOf("http") > -1 ? twitter.trim() : "https://twitter.com/"+twitter.trim()));
                    startActivity(intent);
                }
            });
            iview.setVisibility(View.VISIBLE);
        } else {
            iview.setVisibility(View.INVISIBLE);
        }

        TextView tvLegal = (TextView) rootView.findViewById(R.id.tv_legal);
        // Builds an HTML anchor pointing to SERVIDOR_URL plus "/customer/conditions" with the
        // localized link text; Html.fromHtml turns it into a clickable URL span.
        tvLegal.setText(Html.fromHtml("<a href='"+getResources().getString(R.string.SERVIDOR_URL)+"/customer/conditions'>"+getString(R.string.condiciones_legales)+"</a>"));
        // Without LinkMovementMethod the span renders as a link but taps on it are ignored.
        tvLegal.setMovementMethod(LinkMovementMethod.getInstance());

        return rootView;
    }

    private void makeCall() {
        Intent intent = new Intent(Intent.ACTION_CALL);
        // ACTION_CALL dials without user confirmation, which is why this method runs only after
        // CALL_PHONE is known to be granted.
        intent.setData(Uri.parse("tel:"+MyApp.getInstance().getConfig().getPhones()));
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 101: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Setting the flag lets later taps call directly, and the call the user asked
                    // for is placed now, without a second tap.
                    callPermissionGranted = true;
                    makeCall();
                } else {
                    // A denial keeps the flag false, so the next tap on the phone icon asks again.
                    callPermissionGranted = false;
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

}
