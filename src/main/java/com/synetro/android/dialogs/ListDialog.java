/*
 * Shows a list dialog whose rows are the keys of a label-to-enum map, optionally with a bold
 * current row or a left icon on each row. onCreateDialog copies the keys into an array that both
 * OptionsAdapter and the click handler use. A tapped row's enum is looked up and posted as an
 * ActionSelectedEvent with the caller id, and the dialog then closes.
 */
package com.synetro.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.events.ActionSelectedEvent;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.Map;

public class ListDialog extends DialogFragment {
    private static final String OPTIONS_MAP = "options_map";
    private static final String CURRENT_OPTION = "current_option";
    private static final String CALLER_ID = "caller_id";
    private static final String LIST_ICONS = "list_icons";
    /**
     * Stays at its initial value unless the arguments held a caller id; it is sent with every
     * selection so listeners can tell which caller the choice belongs to.
     */
    private String callerId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Each factory casts the map to Serializable, so the map passed in must implement it or the
     * cast throws.
     */
    public static ListDialog newInstance(Map<String, Enum<?>> options) {
        ListDialog listDialog = new ListDialog();

        Bundle args = new Bundle();
        listDialog.setArguments(args);

        args.putSerializable(OPTIONS_MAP, (Serializable) options);
        return listDialog;
    }

    /**
     * Adds a caller id, which is returned in the ActionSelectedEvent.
     */
    public static ListDialog newInstance(Map<String, Enum<?>> options, String callerId, int just) {
        ListDialog listDialog = new ListDialog();

        Bundle args = new Bundle();
        listDialog.setArguments(args);

        args.putSerializable(OPTIONS_MAP, (Serializable) options);
        args.putString(CALLER_ID, callerId);
        return listDialog;
    }

    /**
     * Icons are matched to rows by position, so the array needs at least one entry per option.
     */
    public static ListDialog newInstance(Map<String, Enum<?>> options, int[] listIcons) {
        ListDialog listDialog = new ListDialog();

        Bundle args = new Bundle();
        listDialog.setArguments(args);

        args.putSerializable(OPTIONS_MAP, (Serializable) options);
        args.putIntArray(LIST_ICONS, listIcons);
        return listDialog;
    }

    /**
     * The row whose label equals currentOption is drawn in bold.
     */
    public static ListDialog newInstance(Map<String, Enum<?>> options, String currentOption) {
        ListDialog listDialog = new ListDialog();

        Bundle args = new Bundle();
        listDialog.setArguments(args);

        args.putSerializable(OPTIONS_MAP, (Serializable) options);
        args.putString(CURRENT_OPTION, currentOption);
        return listDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialogCustom));
        Bundle args = getArguments();
        if (args.containsKey(CALLER_ID)) {
            callerId = args.getString(CALLER_ID);
        }
        // The cast is unchecked; the map comes from the same key that every factory writes.
        final Map<String, Enum<?>> options = (Map<String, Enum<?>>) args.getSerializable(OPTIONS_MAP);
        final int[] listIcons = args.getIntArray(LIST_ICONS);
        String currentOption = args.getString(CURRENT_OPTION);

        // Labels are copied in the map's iteration order. Display and click lookup use this same
        // array, so a row index always leads back to its own key.
        final String[] optionsArray = new String[options.size()];
        int count = 0;
        for (String value : options.keySet()) {
            optionsArray[count] = value;
            count++;
        }

        BaseAdapter optionsAdapter;
        // Icons take priority: with a non-empty icon array the adapter gets no current option, so
        // no row is bold.
        if (listIcons != null && listIcons.length > 0) {
            optionsAdapter = new OptionsAdapter(optionsArray, listIcons);
        } else {
            optionsAdapter = new OptionsAdapter(optionsArray, currentOption);
        }

        builder.setAdapter(optionsAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Example: options {"Edit"→A, "Delete"→B} iterated in that order; tapping row 1
                // gives key "Delete" and posts B.
                String key = optionsArray[which];
                Enum<?> action = options.get(key);
                performAction(action);
            }
        });

        return builder.create();
    }

    private void performAction(Enum<?> action) {
        EventBus eventBus = EventBus.getDefault();
        eventBus.post(new ActionSelectedEvent(action, callerId));
        // Dismisses explicitly after posting so the list closes once an action is chosen.
        dismiss();
    }

    /**
     * An inner class because it uses the fragment's getActivity() for assets and inflation, so it
     * only works while the fragment is attached.
     */
    public class OptionsAdapter extends BaseAdapter {
        private String[] values;
        private String currentOption;
        private Typeface font;
        private int[] listIcons;

        public OptionsAdapter(String[] values, String currentOption) {
            this.values = values;
            this.currentOption = currentOption;
            // The font is loaded from assets once per adapter and reused for every non-bold row.
            font = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        }

        public OptionsAdapter(String[] values, int[] listIcons) {
            this.values = values;
            this.listIcons = listIcons;
            font = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
        }

        @Override
        public int getCount() {
            return values.length;
        }

        @Override
        public String getItem(int position) {
            return values[position];
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            OptionsRowHolder optionsRowHolder;
            // A new row is inflated and its holder is stored as the tag; a recycled row reuses the
            // holder and skips findViewById.
            if (v == null) {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.option_row_item, parent, false);
                optionsRowHolder = new OptionsRowHolder();
                optionsRowHolder.optionName = (TextView) v.findViewById(R.id.option_name);
                v.setTag(optionsRowHolder);
            } else {
                optionsRowHolder = (OptionsRowHolder) v.getTag();
            }

            String option = getItem(position);

            optionsRowHolder.optionName.setText(option);
            // Both branches set the typeface because a recycled row may still carry bold from an
            // earlier position.
            if (currentOption != null && currentOption.equals(option)) {
                optionsRowHolder.optionName.setTypeface(null, Typeface.BOLD);
            } else {
                optionsRowHolder.optionName.setTypeface(font, Typeface.NORMAL);
            }
            if (listIcons != null) {
                // Puts the icon to the left of the label; listIcons[position] throws if the array
                // is shorter than the option list.
                optionsRowHolder.optionName.setCompoundDrawablesWithIntrinsicBounds(listIcons[position], 0, 0, 0);
            }

            return v;
        }
    }

    /**
     * Caches the row's label view so recycled rows avoid looking it up again.
     */
    static class OptionsRowHolder {
        TextView optionName;
    }
}
