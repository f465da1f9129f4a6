/*
 * Shows a list of strings, each with a checkbox, and keeps their checked state in stateList, a
 * Boolean list that matches the adapter's items by index. The constructor that takes a list adds
 * the strings and creates one false entry per string. Only that constructor creates stateList, so
 * the state methods and getView depend on it. The inner binder stores each row's position in its
 * checkbox tag, so a click calls toggle on the outer adapter. Callers read the result with
 * getCheckedItemsList.
 */
package dk.tallazo.coop.generic.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.db.ORMLiteQueryAdapter;

import java.util.ArrayList;

public class ShoppingListDialogCheckableListAdapter extends ArrayAdapter<String> {

    public static final String TAG = ShoppingListDialogCheckableListAdapter.class.getSimpleName();

    protected Activity activity;
    protected ShoppingListDialogCheckableListItemBinder shoppingListDialogCheckableListItemBinder;
    protected ArrayList<Boolean> stateList;

    public ShoppingListDialogCheckableListAdapter(Activity caller) {
        super(caller, 0);
        this.activity = caller;
        this.shoppingListDialogCheckableListItemBinder = new ShoppingListDialogCheckableListItemBinder();
    }

    public ShoppingListDialogCheckableListAdapter(Activity caller, ArrayList<String> array) {
        this(caller);
        this.addAll(array);
        this.stateList = new ArrayList<Boolean>(array.size());
        for (int i = 0; i < array.size(); i++) {
            this.stateList.add(new Boolean(false));
        }
    }

    /**
     * Because this overload takes an ArrayList, it is chosen over ArrayAdapter's Collection
     * version and adds the strings one at a time. It does not extend stateList, so strings added
     * after construction have no state entry.
     */
    public void addAll(ArrayList<String> list) {
        for (String string : list) {
            this.add(string);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // Only a null convertView inflates a new row; otherwise the recycled row is refilled. The
        // -1, 0 and false arguments fill binder parameters this binder ignores.
        if(convertView == null) {
            view = this.shoppingListDialogCheckableListItemBinder.newView(this.activity, parent);
        } else {
            view = convertView;
        }

        String item = getItem(position);
        shoppingListDialogCheckableListItemBinder.setItemContent(view, position, -1, 0, false, false, item);

        return view;
    }

    /**
     * Flips one entry: false at position 2 becomes true. The row is not redrawn, since the clicked
     * checkbox already shows its new state.
     */
    public void toggle(int position) {
        boolean state = this.stateList.get(position);
        this.stateList.set(position, !state);
    }

    public void selectAll() {
        this.traverseStateList(true);
    }

    public void selectNone() {
        this.traverseStateList(false);
    }

    /**
     * Overwrites every entry with the same value; this backs both selectAll and selectNone.
     */
    public void traverseStateList(boolean value) {
        for (int i = 0; i < this.stateList.size(); i++) {
            this.stateList.set(i, new Boolean(value));
        }
    }

    /**
     * Walks indices up to getCount and keeps strings whose state is true. Items a, b, c with
     * states true, false, true give a and c. Having more items than state entries makes
     * stateList.get throw.
     */
    public ArrayList<String> getCheckedItemsList() {
        ArrayList<String> resultList = new ArrayList<String>();
        for (int i = 0; i < this.getCount(); i++) {
            if (this.stateList.get(i)) {
                String item = this.getItem(i);
                resultList.add(item);
            }
        }

        return resultList;
    }

    /**
     * As a non-static inner class, its click listener and setItemContent reach the enclosing
     * adapter's toggle and stateList.
     */
    public class ShoppingListDialogCheckableListItemBinder implements
            ORMLiteQueryAdapter.ListItemBinder<String> {

        private class ViewHolder {
            public int id = -1;

            public CheckBox checkBox;
            public TextView tvTitle;

            public void setId(int id) {
                this.id = id;
            }

            public ViewHolder(View view) {
                this.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                this.tvTitle = (TextView) view.findViewById(R.id.text);

                view.setTag(this);
            }
        }

        @Override
        public View newView(Context context, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.control_checkbox, null);

            ViewHolder viewHolder = new ViewHolder(viewGroup);
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // the checkbox tag holds the item position
                    int position = (Integer) view.getTag();
                    toggle(position);
                }
            });
            return viewGroup;
        }

        @Override
        public void setItemContent(View listItem, int position, int lastPosition, int total,
                                   boolean isFirst, boolean isLast, String name) {
            ViewHolder viewHolder;

            try {
                viewHolder = (ViewHolder) listItem.getTag();
            } catch (Exception e) {
                viewHolder = new ViewHolder(listItem);
            }

            viewHolder.setId(position);
            viewHolder.checkBox.setChecked(stateList.get(position));
            // Resetting the tag on every bind keeps a recycled checkbox pointing at the row it now
            // shows, so the listener toggles the right entry.
            viewHolder.checkBox.setTag(position);
            viewHolder.tvTitle.setText(name);
        }

    }
}
