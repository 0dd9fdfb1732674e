package com.zenvovel.prat.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A news item from /api/news. Parcelable so the list survives a configuration change and can be
 * passed to NoticiaInfo.
 */
public class Noticia implements Parcelable {

    public String id;
    public String title;
    public String date;
    public String content;
    // "null" when the item has no image, as NoticiaInfo expects
    public String image;

    public Noticia() {
    }

    /**
     * Reads must follow the order writeToParcel writes: id, title, date, content, image.
     */
    private Noticia(Parcel in) {
        id = in.readString();
        title = in.readString();
        date = in.readString();
        content = in.readString();
        image = in.readString();
    }

    /**
     * Reads items {id, title, date, content, image}. The id may be a number on the wire and is
     * kept as a string.
     */
    public static List<Noticia> fromJsonArray(JSONArray array) {
        List<Noticia> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            Noticia n = new Noticia();
            // optString turns a number into its text, e.g. 17 becomes "17". A missing key gives
            // "".
            n.id = o.optString("id");
            n.title = o.optString("title");
            n.date = o.optString("date");
            n.content = o.optString("content");
            // A missing image and a JSON null both come out as the text "null".
            n.image = o.optString("image", "null");
            result.add(n);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Noticia)) {
            return false;
        }
        Noticia n = (Noticia) obj;
        return Objects.equals(id, n.id) && Objects.equals(title, n.title) && Objects.equals(date, n.date)
                && Objects.equals(content, n.content) && Objects.equals(image, n.image);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, date, content, image);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(date);
        dest.writeString(content);
        dest.writeString(image);
    }

    /**
     * Parcel finds this by the exact name CREATOR, so it must stay public, static and final.
     */
    public static final Parcelable.Creator<Noticia> CREATOR = new Parcelable.Creator<Noticia>() {
        @Override
        public Noticia createFromParcel(Parcel in) {
            return new Noticia(in);
        }

        @Override
        public Noticia[] newArray(int size) {
            return new Noticia[size];
        }
    };
}
