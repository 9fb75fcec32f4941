/*
 * Lists the keys of Utils.clusterTypesMap as tappable rows and, when one is picked, posts an
 * AttachCreateClusterTypeSelectedEvent carrying that key on the inherited eventBus. newInstance
 * stores whether the extra "many spaces" text should appear. onActivityCreated reads that flag,
 * finds the views, sets the instruction text and then builds the list, in that order. The
 * clusterTypes array backs both the adapter and onItemClick, so a tapped position maps directly to
 * the key shown in that row.
 */
package com.synetro.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.events.AttachCreateClusterTypeSelectedEvent;
import com.synetro.android.utils.Utils;

import java.util.Map;

public class CreateClusterChooseTypeFragment extends TabletFragment implements AdapterView.OnItemClickListener{

    private static final String SHOULD_SHOW_MANY_SPACES_TEXT = "should_show_many_spaces_text";
    private ListView clusterTypesList;
    private View manySpacesText;
    private TextView chooseTypeSpace;
    private String[] clusterTypes;

    public static CreateClusterChooseTypeFragment newInstance(boolean shouldShowManySpacesText) {
        CreateClusterChooseTypeFragment createClusterChooseTypeFragment = new CreateClusterChooseTypeFragment();
        Bundle args = new Bundle();
        createClusterChooseTypeFragment.setArguments(args);

        args.putBoolean(SHOULD_SHOW_MANY_SPACES_TEXT, shouldShowManySpacesText);
        return createClusterChooseTypeFragment;
    }

    @Override
    protected View getSubView() {
        return LayoutInflater.from(context).inflate(R.layout.fragment_create_cluster_choose_type, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionbarTitleResource = R.string.create_space;
        shouldDarkenBackground = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        boolean shouldShowManySpacesText = false;
        // A fragment made without newInstance has no arguments, so the flag stays false and the
        // extra text is hidden.
        if (args != null) {
            shouldShowManySpacesText = args.getBoolean(SHOULD_SHOW_MANY_SPACES_TEXT);
        }

        initializeViews();
        setupInstructionText(shouldShowManySpacesText);
        setupList();
    }

    /**
     * True shows the extra text and asks about the first space; false hides it and uses the
     * general prompt.
     */
    private void setupInstructionText(boolean shouldShowManySpacesText) {
        if (shouldShowManySpacesText) {
            manySpacesText.setVisibility(View.VISIBLE);
            chooseTypeSpace.setText(R.string.who_create_first_space);
        } else {
            manySpacesText.setVisibility(View.GONE);
            chooseTypeSpace.setText(R.string.who_create_space);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by other fragments, so this screen starts with an empty
        // menu before super runs.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected  void setupActionbar() {
        super.setupActionbar();
        getActivity().getActionBar().setTitle(actionbarTitleResource);
    }

    private void initializeViews() {
        View v = getView();
        // setOnClickListener marks the root clickable even when the listener is null, so taps on
        // empty space are consumed here and do not reach views behind it.
        v.setOnClickListener(null);

        clusterTypesList = (ListView) v.findViewById(R.id.type_list);
        manySpacesText = v.findViewById(R.id.many_spaces_text);
        chooseTypeSpace = (TextView) v.findViewById(R.id.choose_type_space);
    }

    private void setupList() {
        Map<String, String> clusterTypesMap = Utils.clusterTypesMap;

        // Row order follows the keySet iteration order of whatever Map Utils holds; the adapter
        // and onItemClick index the same array, so they always agree.
        clusterTypes = clusterTypesMap.keySet().toArray(new String[clusterTypesMap.size()]);
        TypesAdapter typesAdapter = new TypesAdapter(getActivity(), clusterTypes);
        clusterTypesList.setAdapter(typesAdapter);
        clusterTypesList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long arg3) {
        isAttachingAnother = true;
        // The inherited flag is set before posting, so it is already true when any subscriber
        // handles the event.
        eventBus.post(new AttachCreateClusterTypeSelectedEvent(clusterTypes[position]));
    }

    /**
     * Adapter over a fixed array of type keys; each row shows one key in the about_name text view
     * of about_row_item.
     */
    public class TypesAdapter extends BaseAdapter {
        private String[] clusterTypes;
        Context context;

        public TypesAdapter(Context context, String[] clusterTypes) {
            this.context = context;
            this.clusterTypes = clusterTypes;
        }

        @Override
        public int getCount() {
            return clusterTypes.length;
        }

        @Override
        public String getItem(int position) {
            return clusterTypes[position];
        }

        @Override
        public long getItemId(int arg0) {
            // Every row reports id 0; selection works anyway because onItemClick uses position,
            // not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // A row is inflated and its TextView cached in a RowHolder tag only when convertView
            // is null. A recycled row returns its cached holder, which skips findViewById, and
            // only the text is replaced.
            RowHolder holder;
            View v = convertView;
            if (v == null) {
                LayoutInflater li = LayoutInflater.from(context);
                v = li.inflate(R.layout.about_row_item, viewGroup, false);
                holder = new RowHolder();
                holder.aboutName = (TextView) v.findViewById(R.id.about_name);
                v.setTag(holder);
            } else {
                holder = (RowHolder) v.getTag();
            }

            String type = getItem(position);
            holder.aboutName.setText(type);
            return v;
        }
    }

    /**
     * Static, so a holder keeps no reference to the adapter or fragment.
     */
    static class RowHolder {
        TextView aboutName;
    }
}
