/*
 * Uses reflection on fields marked with `SettingsField`, across the whole class hierarchy, in
 * three ways. It saves them to JSON, restores them from JSON, and builds an editable Android form
 * and writes edited values back. Each saved field is a JSON object keyed by the annotation name,
 * holding "value", "type", "description" and "options". `bind` tags each form row with an
 * `EditorInfo` (target object plus field), and `store(ViewGroup)` reads those tags to write values
 * back. So `store(ViewGroup)` must be given the same container that `bind` filled. Nested objects
 * are handled by recursion in every direction.
 */
package settings;

import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.corelibrary.R;

public class AppSettings {

    /**
     * Keys of the per-field JSON object that `setValue` writes and `loadFromJson` reads.
     */
    private static final String DESCRIPTION_TAG = "description";
    private static final String VALUE_TAG       = "value";
    private static final String TYPE_TAG        = "type";
    private static final String OPTIONS_TAG     = "options";

    /**
     * Links a form row to the object and field it edits, so `store(ViewGroup)` knows where to
     * write without searching again.
     */
    private static class EditorInfo {
        private Object target;
        private Field  field;

        public EditorInfo(Object o, Field f) {
            target = o;
            field = f;
        }
    }

    /**
     * Returns false for null input or text that does not parse as JSON; otherwise the result of
     * the `JSONObject` overload.
     */
    public static boolean loadFromJson(Object obj, String props) {
        if (obj != null && props != null) {
            try {
                return loadFromJson(obj, new JSONObject(props));
            } catch (JSONException e) {
            }
        }
        return false;
    }

    /**
     * Fields absent from the JSON, or without a "value" entry, keep their current values. A
     * failing field is logged and skipped. So true only means both arguments were non-null, not
     * that every field loaded.
     */
    public static boolean loadFromJson(Object obj, JSONObject propsJson) {
        if (obj != null && propsJson != null) {
            Class type = obj.getClass();

            // Walks from the runtime class up to, but not including, `Object`, so inherited
            // annotated fields are filled too.
            while (type != Object.class) {
                Field[] fields = type.getDeclaredFields();
                for (Field field : fields) {
                    if (field.isAnnotationPresent(SettingsField.class)) {
                        Class fType = field.getType();
                        SettingsField ann = field.getAnnotation(SettingsField.class);
                        // Lookup is by the annotation name, not the Java field name.
                        if (propsJson.has(ann.name())) {
                            try {
                                JSONObject p = propsJson.getJSONObject(ann.name());
                                if (p.has(VALUE_TAG)) {
                                    // Needed because annotated fields may be private.
                                    field.setAccessible(true);
                                    if (fType == Integer.class || fType == int.class) {
                                        field.set(obj, p.getInt(VALUE_TAG));
                                    } else if (fType == Long.class || fType == long.class) {
                                        field.set(obj, p.getLong(VALUE_TAG));
                                    } else if (fType == Boolean.class || fType == boolean.class) {
                                        field.set(obj, p.getBoolean(VALUE_TAG));
                                    } else if (fType == Byte.class || fType == byte.class) {
                                        // The cast keeps only the low 8 bits, for example 300
                                        // becomes 44.
                                        field.set(obj, (byte) p.getInt(VALUE_TAG));
                                    } else if (String.class.isAssignableFrom(fType)) {
                                        field.set(obj, p.getString(VALUE_TAG));
                                    } else if (List.class.isAssignableFrom(fType)) {
                                        @SuppressWarnings("unchecked")
                                        List<Object> l = (List<Object>)field.get(obj);
                                        // The stored elements replace the ones the list holds.
                                        l.clear();
                                        JSONArray ja = p.getJSONArray(VALUE_TAG);
                                        for (int i =0; i< ja.length(); i++) {
                                            // Each element is an object whose "value" holds the
                                            // item, the shape `setValue` writes for plain list
                                            // items.
                                            JSONObject lo = ja.getJSONObject(i);
                                            // The element kind comes from the annotation's `type`,
                                            // since the generic type of the list is erased.
                                            String t = ann.type();
                                            if ("int".equals(t)) {
                                                l.add(lo.getInt(VALUE_TAG));
                                            } else if ("long".equals(t)) {
                                                l.add(lo.getLong(VALUE_TAG));
                                            } else if ("bool".equals(t)) {
                                                l.add(lo.getBoolean(VALUE_TAG));
                                            } else if ("byte".equals(t)) {
                                                l.add((byte)(lo.getInt(VALUE_TAG) & 0xFF));
                                            } else if ("string".equals(t)) {
                                                l.add(lo.getString(VALUE_TAG));
                                            } else {
                                                // Any other `type` makes a new `elementClass`
                                                // through its no-arg constructor and fills it from
                                                // the element object itself. A failure drops just
                                                // that element.
                                                try {
                                                    Object o = ann.elementClass().newInstance();
                                                    loadFromJson(o, lo);
                                                    l.add(o);
                                                } catch (Exception e) {
                                                    Log.e("RSCore", "Instance error", e);
                                                }
                                            }
                                        }

                                    } else if (Object.class.isAssignableFrom(fType)) {
                                        loadFromJson(field.get(obj), p.getJSONObject(VALUE_TAG));
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("RSCore", "Load error " + type.getName() + "." + ann.name(), e);
                            }
                        }
                    }
                }
                type = type.getSuperclass();
            }
            return true;
        }

        return false;
    }

    /**
     * A null value yields an empty object, so the key is still written but loading later leaves
     * that field unchanged. A non-zero `descrId` takes priority and needs a non-null context.
     */
    private static JSONObject setValue(Object value, SettingsField ann, Context context) throws JSONException {
        JSONObject json = new JSONObject();
        if (value == null) return json;
        json.put(OPTIONS_TAG, ann.options());
        if (ann.descrId() != 0) {
            json.put(DESCRIPTION_TAG, context.getString(ann.descrId()));
        } else {
            json.put(DESCRIPTION_TAG, ann.description());
        }

        // Chosen by the runtime class of the value, which is always boxed, not by the declared
        // field type. For example, an `Object` field holding 5 is written with type "int".
        Class c = value.getClass();
        if (c == Boolean.class || c == boolean.class) {
            json.put(VALUE_TAG, (boolean)value);
            json.put(TYPE_TAG, "bool");
        } else if (c == Integer.class || c == int.class) {
            json.put(VALUE_TAG, ((Number)value).intValue());
            json.put(TYPE_TAG, "int");
        } else if (c == Long.class || c == long.class) {
            json.put(VALUE_TAG, ((Number)value).longValue());
            json.put(TYPE_TAG, "long");
        } else if (c == Byte.class || c == byte.class) {
            json.put(VALUE_TAG, ((Number)value).byteValue());
            json.put(TYPE_TAG, "byte");
        } else  if (String.class.isAssignableFrom(c)) {
            json.put(VALUE_TAG, value.toString());
            // A string field keeps its annotation type (for example "password") as its type tag;
            // loading ignores it and uses the field type.
            if (ann.type().isEmpty()) {
                json.put(TYPE_TAG, "string");
            } else {
                json.put(TYPE_TAG, ann.type());
            }
        } else if (List.class.isAssignableFrom(c)) {
            json.put(TYPE_TAG, "list");
            JSONArray ja = new JSONArray();
            // Strings, numbers and booleans are wrapped with the same annotation's description and
            // options. Any other element is saved as a bare field map, matching what
            // `loadFromJson` expects for object elements.
            for (Object o : (List) value) {
                boolean plain = o instanceof String || o instanceof Number || o instanceof Boolean;
                ja.put(plain ? setValue(o, ann, context) : store(o, context));
            }
            json.put(VALUE_TAG, ja);
        } else if (Object.class.isAssignableFrom(c)) {
            // The nested object is saved as its own field map, and the type tag records its full
            // class name.
            json.put(VALUE_TAG, store(value, context));
            json.put(TYPE_TAG, c.getName());
        }
        return json;
    }

    /**
     * Inverse of `loadFromJson`; a null object yields an empty JSON object. A field that fails is
     * logged and left out. Subclass fields are put first, so a superclass field with the same
     * annotation name replaces the subclass entry.
     */
    public static JSONObject store(Object obj, Context context) {
        JSONObject json = new JSONObject();
        if (obj != null) {
            Class type = obj.getClass();

            while (type != Object.class) {
                Field[] fields = type.getDeclaredFields();
                for (Field field : fields) {
                    if (field.isAnnotationPresent(SettingsField.class)) {
                        try {
                            field.setAccessible(true);
                            SettingsField ann = field.getAnnotation(SettingsField.class);
                            json.put(ann.name(),setValue(field.get(obj), ann, context));
                        } catch (Exception e) {
                            Log.e("RSCore", "Settings error ", e);
                        }
                    }
                }
                type = type.getSuperclass();
            }
        }
        return json;
    }

    /**
     * Finds a method of the given name taking one `View`, starting at the runtime class and going
     * up. `getDeclaredMethod` also finds private ones. Returns null if no class below `Object`
     * declares it.
     */
    private static Method findMethod(Object obj, String name) {
        Class type = obj.getClass();
        while (type != Object.class) {
            try {
                return type.getDeclaredMethod(name, View.class);
            } catch (NoSuchMethodException e) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Top-level form with no extra indentation.
     */
    public static void bind(final Object obj, ViewGroup v) {
        bind(obj, v, 0);
    }

    /**
     * Each tagged row holds the label at child 0 and the editor at child 1; untagged children are
     * skipped. The first failure returns false, such as unparsable number text, a blank `NotNull`
     * string or a failed nested group. Fields written before that point keep their new values.
     */
    public static boolean store(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (v.getTag() instanceof EditorInfo) {
                EditorInfo fld = (EditorInfo)v.getTag();
                Class fType = fld.field.getType();
                ViewGroup g = (ViewGroup)v;
                View vi = g.getChildAt(1);
                try {
                    // A spinner yields the selected option's "k", or its position when "k" is
                    // absent (see `SelectionAdapter.getItemId`).
                    if (Integer.class == fType || int.class == fType) {
                        if (vi instanceof Spinner) {
                            fld.field.set(fld.target, (int) ((Spinner)vi).getSelectedItemId());
                        } else {
                            fld.field.set(fld.target, Integer.parseInt(((TextView)vi).getText().toString()));
                        }
                    } else if (Boolean.class == fType || boolean.class == fType) {
                        // For booleans the label itself is the `CheckBox`, so the value is read
                        // from child 0.
                        vi = g.getChildAt(0);
                        fld.field.set(fld.target, ((CheckBox)vi).isChecked());
                    } else if(String.class.isAssignableFrom(fType)){
                        // Blank means empty after trimming, but the untrimmed text is what gets
                        // saved.
                        if (fld.field.isAnnotationPresent(NotNull.class) &&
                            ((TextView)vi).getText().toString().trim().isEmpty()) return false;
                        fld.field.set(fld.target,((TextView)vi).getText().toString());
                    } else if (vi instanceof ViewGroup) {
                        // Nested groups are saved recursively, and a nested failure fails the save.
                        if (!store((ViewGroup)vi)) return false;
                    }
                } catch (Exception e){
                    Log.e("RSCore", "Error while reading "+fld.target.getClass().getName()+"."+fld.field.getName()+" from "+vi, e);
                    return false;
                }

            }
        }
        return true;
    }


    /**
     * Feeds an integer spinner from a JSON array of options, each an object with "k" as its id and
     * "v" as its text. For example, [{"k":10,"v":"Low"},{"k":20,"v":"High"}].
     */
    private static class SelectionAdapter extends BaseAdapter {

        private JSONArray data;

        private LayoutInflater inflater;

        public SelectionAdapter(Context context, JSONArray data) {
            this.data = data;
            inflater = LayoutInflater.from(context);
        }


        @Override
        public int getCount() {
            return data.length();
        }

        @Override
        public JSONObject getItem(int position) {
            try {
                return data.getJSONObject(position);
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // Falls back to the position when an option has no numeric "k".
            try {
                return getItem(position).getLong("k");
            } catch (JSONException e) {
                return position;
            }
        }

        /**
         * Linear scan for the first option whose id matches; -1 if none. With the example above,
         * id 20 gives 1.
         */
        public int positionById(long id) {
            int i = 0;
            while (i < getCount()) {
                if (getItemId(i) == id) return i;
                i++;
            }
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled view; the inflated platform layout is a single `TextView`.
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            try {
                TextView text = (TextView) convertView;
                text.setText(getItem(position).getString("v"));
            } catch (JSONException exc) {
            }
            return convertView;
        }
    }

    /**
     * Adds one row per non-hidden annotated field, in ascending `order`. A row is a vertical
     * layout with the label and then the editor. `depth` adds left padding, so nested panels are
     * indented 4 more pixels per level.
     */
    public static void bind(final Object obj, final ViewGroup viewGroup, int depth) {
        if (obj == null) return;
        Class type = obj.getClass();
        Context context = viewGroup.getContext();

        // Insert-sorted list: `add` places each field before the first one with a greater order,
        // so equal orders keep discovery order. For example, orders 5, 2, 5, 1 end up as 1, 2, 5,
        // 5.
        List<Field> fldGroup = new ArrayList<Field>() {
            @Override
            public boolean add(Field field) {
                int o = field.getAnnotation(SettingsField.class).order();
                boolean found = false;
                int i = 0;
                while (!found && i < size()) {
                    found = o < get(i).getAnnotation(SettingsField.class).order();
                    if (!found)i++;
                }
                add(i,field);
                return true;
            }
        };
        while (type != Object.class) {
            Field[] flds = type.getDeclaredFields();
            for (Field fl : flds) {
                if (fl.isAnnotationPresent(SettingsField.class)) {
                    fldGroup.add(fl);
                }
            }
            type = type.getSuperclass();
        }
        for (final Field field : fldGroup) {
            try {
                SettingsField ann = field.getAnnotation(SettingsField.class);
                if (ann.hidden()) {
                    continue;
                }
                // Options must be a JSON object text ("readonly", "pick", "type", "value" are
                // read). Unparsable options throw and the field gets no row.
                JSONObject props = new JSONObject((ann.options().isEmpty()) ? " {}" : ann.options());
                field.setAccessible(true);
                LinearLayout property = new LinearLayout(context);
                property.setPadding(6 + depth, 2, 6, 2);
                property.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                TextView label = new TextView(context);
                View item = null;
                // This tag is the only link `store(ViewGroup)` uses to write the value back.
                property.setTag(new EditorInfo(obj, field));
                Class fType = field.getType();
                if (String.class.isAssignableFrom(fType)) {
                    item = new EditText(context);
                    if (props.has("readonly")) {
                        ((EditText)item).setInputType(InputType.TYPE_NULL);
                    }
                    // "pick" names a method on the bound object that takes a `View`. If it is
                    // found, an icon is shown at the end of the field. A touch release within that
                    // icon's width from the field's right edge calls the method with the field and
                    // consumes the touch. Without the method the field stays plain.
                    if (props.has("pick")) {
                        final Method method = findMethod(obj, props.getString("pick"));

                        if (method != null) {
                            method.setAccessible(true);
                            ((EditText)item).setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.browse, 0);
                            ((EditText)item).setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        if (event.getRawX() >= (v.getRight() - ((TextView) v).getCompoundDrawables()[2].getBounds()
                                                .width())) {
                                            try {
                                                method.invoke(obj, v);
                                            } catch (InvocationTargetException | IllegalAccessException e) {
                                                Log.e("RSCore", "Pick error " + method.getName(), e);
                                            }
                                            return true;
                                        }
                                    }
                                    return false;
                                }
                            });
                        }
                    }
                    ((EditText)item).setText((String) field.get(obj));
                    // Skipped for read-only fields so the input type set above is not overridden.
                    if (!ann.type().isEmpty() && !props.has("readonly")) {
                        if ("password".equals(ann.type())) {
                            ((EditText)item).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        } else if ("pin".equals(ann.type())) {
                            ((EditText)item).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                        } else if ("uri".equals(ann.type())) {
                            ((EditText)item).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                        } else if ("email".equals(ann.type())) {
                            ((EditText)item).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        }
                    }
                } else if (Boolean.class == fType || boolean.class == fType) {
                    // The label is replaced by a `CheckBox` carrying the description, so this row
                    // has no separate editor. A null `Boolean` fails unboxing and the row is
                    // skipped.
                    label = new CheckBox(context);
                    ((CheckBox)label).setChecked((Boolean) field.get(obj));
                } else if (Integer.class == fType || int.class == fType) {
                    // With options type "list", the spinner shows the options' "value" array and
                    // selects the entry whose "k" equals the field. Otherwise a right-aligned
                    // numeric text box is used.
                    if (props.has(TYPE_TAG) && "list".equals(props.getString(TYPE_TAG))) {
                        item = new Spinner(context);
                        SelectionAdapter a = new SelectionAdapter(context, props.getJSONArray(VALUE_TAG));
                        ((Spinner)item).setAdapter(a);
                        ((Spinner)item).setSelection(a.positionById((Integer) field.get(obj)));
                    } else {
                        item = new EditText(context);
                        ((EditText)item).setText(String.valueOf(field.get(obj)));
                        ((EditText)item).setGravity(Gravity.END);
                        ((EditText)item).setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                } else if (Object.class.isAssignableFrom(fType)) {
                    // Any other reference type gets a nested form from a recursive bind on the
                    // field's current value, hidden until its label is tapped.
                    final LinearLayout l = new LinearLayout(context);
                    l.setOrientation(LinearLayout.VERTICAL);
                    bind(field.get(obj), l, 4 + depth);
                    l.setVisibility(View.GONE);

                    label.setBackgroundColor(0xFF3AFF57);
                    label.setTextSize(20);
                    label.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (l.getVisibility() == View.VISIBLE){
                                l.setVisibility(View.GONE);
                            } else {
                                l.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    item = l;
                }
                // Label precedence: the string resource, then the description, then the annotation
                // name.
                if (ann.descrId() != 0) {
                    label.setText(ann.descrId());
                } else {
                    if (ann.description().isEmpty()) {
                        label.setText(ann.name());
                    } else {
                        label.setText(ann.description());
                    }
                }

                label.setPadding(6, 6, 6, 6);
                property.addView(label, layoutParam);
                // Field types with no editor, such as booleans or primitive longs, get a
                // label-only row.
                if (item != null) {
                    property.addView(item, layoutParam);
                }
                viewGroup.addView(property);
            } catch (Exception e) {
                Log.e("RSCore", "Build view ", e);
            }
        }
    }


}
