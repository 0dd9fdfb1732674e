package com.zenvovel.prat.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A registration form field sent by the server. The type is "String", "number", "Bool", "Date" or
 * "Picklist"; Picklist fields carry their options.
 */
public class CampoRegistro {

    public String id;
    public String type;
    public String label;
    public int lines;
    public boolean required;
    public List<Option> options;

    public static class Option {
        public int id;
        public String label;
    }

    /**
     * Items {id, type, label, lines, required, options: [{id, label}]}; lines defaults to 1 and
     * options to an empty list.
     */
    public static List<CampoRegistro> fromJson(JSONArray fields) throws JSONException {
        List<CampoRegistro> result = new ArrayList<>();
        for (int i = 0; i < fields.length(); i++) {
            JSONObject f = fields.getJSONObject(i);
            CampoRegistro campo = new CampoRegistro();
            // getString throws JSONException when id or type is missing, so one bad item fails the
            // whole list.
            campo.id = f.getString("id");
            campo.type = f.getString("type");
            // A missing label becomes "".
            campo.label = f.optString("label");
            campo.lines = f.optInt("lines", 1);
            campo.required = f.optBoolean("required", false);
            // options is never null, so getOptionLabels can loop over it without a check.
            campo.options = new ArrayList<>();
            JSONArray opts = f.optJSONArray("options");
            if (opts != null) {
                for (int j = 0; j < opts.length(); j++) {
                    JSONObject o = opts.getJSONObject(j);
                    Option option = new Option();
                    // getInt also accepts a numeric string such as "3"; anything else throws and
                    // fails the whole list.
                    option.id = o.getInt("id");
                    option.label = o.optString("label");
                    campo.options.add(option);
                }
            }
            result.add(campo);
        }
        return result;
    }

    // Etiquetas en el mismo orden que campo.options (la posición del spinner es el índice)
    public static List<String> getOptionLabels(CampoRegistro campo) {
        List<String> labels = new ArrayList<>();
        for (Option option : campo.options) {
            labels.add(option.label);
        }
        return labels;
    }
}
