// Stand-in for androidx.preference's PreferenceFragmentCompat by its minified names: builds entries from XML and lists their titles and summaries.
package androidx.preference;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public abstract class g extends android.app.Fragment {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private PreferenceGroup root;
    private LinearLayout list;

    /** Creates the preferences, usually by calling u1. */
    public abstract void C1(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        e0(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        j0();
        super.onDestroy();
    }

    /** Create step: builds the preferences. */
    public void e0(Bundle savedInstanceState) {
        // A null root key is always passed, where androidx passes the root key from the fragment
        // arguments when one is set.
        C1(savedInstanceState, null);
    }

    /** Destroy step. */
    public void j0() {
    }

    /** The root group, created empty on first use. */
    public PreferenceGroup y1() {
        if (root == null) {
            root = new PreferenceGroup(getActivity());
            root.owner = this;
        }
        return root;
    }

    /** The entry with the key, searched through all groups, or null. */
    public Preference g(CharSequence key) {
        // This never matches the root group itself and gives null for a null key, whereas androidx
        // checks the group's own key too and throws on null.
        return find(y1(), key);
    }

    /** A string resource. */
    public String N(int resId) {
        return getString(resId);
    }

    /**
     * Inflates a preference XML into the root group. The outermost element is the root itself;
     * PreferenceScreen elements inside it become nested groups.
     */
    public void u1(int xmlRes) {
        Context context = getActivity();
        List<Preference> open = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.END_TAG) {
                    open.remove(open.size() - 1);
                } else if (event == XmlPullParser.START_TAG) {
                    Preference preference = create(context, parser, open.isEmpty());
                    // Only PreferenceScreen becomes a group here, so children of a
                    // PreferenceCategory or any other element are dropped; androidx keeps
                    // categories as groups.
                    if (!open.isEmpty() && open.get(open.size() - 1) instanceof PreferenceGroup) {
                        ((PreferenceGroup) open.get(open.size() - 1)).add(preference);
                    }
                    open.add(preference);
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot inflate preferences " + xmlRes, e);
        } finally {
            parser.close();
        }
        refreshList();
    }

    private Preference create(Context context, XmlResourceParser parser, boolean isRoot) {
        String name = parser.getName();
        Preference preference;
        if (isRoot) {
            preference = y1();
        } else if ("PreferenceScreen".equals(name)) {
            preference = new PreferenceGroup(context);
        } else if ("ListPreference".equals(name)) {
            ListPreference listPreference = new ListPreference(context);
            listPreference.entries = readArray(parser, "entries");
            listPreference.entryValues = readArray(parser, "entryValues");
            preference = listPreference;
        } else if ("EditTextPreference".equals(name)) {
            preference = new EditTextPreference(context);
        } else if ("CheckBoxPreference".equals(name)) {
            preference = new CheckBoxPreference(context);
        } else {
            preference = new Preference(context);
        }
        CharSequence key = readText(parser, "key");
        preference.key = key == null ? null : key.toString();
        preference.title = readText(parser, "title");
        preference.summary = readText(parser, "summary");
        preference.owner = this;
        return preference;
    }

    private CharSequence readText(XmlResourceParser parser, String attribute) {
        int id = parser.getAttributeResourceValue(ANDROID_NS, attribute, 0);
        if (id != 0) {
            return getResources().getText(id);
        }
        return parser.getAttributeValue(ANDROID_NS, attribute);
    }

    private CharSequence[] readArray(XmlResourceParser parser, String attribute) {
        int id = parser.getAttributeResourceValue(ANDROID_NS, attribute, 0);
        return id != 0 ? getResources().getTextArray(id) : null;
    }

    private static Preference find(PreferenceGroup group, CharSequence key) {
        for (int i = 0; i < group.H0(); i++) {
            Preference preference = group.G0(i);
            if (key != null && key.toString().equals(preference.o())) {
                return preference;
            }
            if (preference instanceof PreferenceGroup) {
                Preference found = find((PreferenceGroup) preference, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A scrolling list with each entry's title and summary. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rows are plain text with no click handling, where androidx uses a RecyclerView whose
        // rows toggle values or open dialogs.
        ScrollView scroll = new ScrollView(getActivity());
        list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        refreshList();
        return scroll;
    }

    @Override
    public void onDestroyView() {
        list = null;
        super.onDestroyView();
    }

    /** Rebuilds the list; entries call this when their title or summary changes. */
    void refreshList() {
        if (list == null) {
            return;
        }
        list.removeAllViews();
        addRows(y1());
    }

    private void addRows(PreferenceGroup group) {
        for (int i = 0; i < group.H0(); i++) {
            Preference preference = group.G0(i);
            addRow(preference);
            // Nested screens are flattened into this one list; androidx shows a nested screen as a
            // single row that opens it.
            if (preference instanceof PreferenceGroup) {
                addRows((PreferenceGroup) preference);
            }
        }
    }

    private void addRow(Preference preference) {
        int pad = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        TextView title = new TextView(getActivity());
        title.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
        title.setText(preference.title);
        title.setPadding(pad, pad / 2, pad, 0);
        TextView summary = new TextView(getActivity());
        summary.setTextAppearance(android.R.style.TextAppearance_Material_Body1);
        summary.setText(preference.summary);
        summary.setPadding(pad, 0, pad, pad / 2);
        list.addView(title);
        list.addView(summary);
    }
}
