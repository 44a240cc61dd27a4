/*
 * Builds a horizontal combo box from a single-line AutoCompleteTextView and a down-arrow button
 * that opens its drop-down. Callers give suggestions through setSuggestionSource, which copies
 * them into the private _items list behind an adapter whose filter does nothing, so typing never
 * hides any entry. removeSelectedItem deletes the entry that matches the typed text from that same
 * list and refreshes the adapter, while getItems reads the entries back through the adapter.
 */
package dalleBex.feng.gao;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

public class CComboBox extends LinearLayout {
    private AutoCompleteTextView _text;
    private ImageButton _button;
    /**
     * The adapter holds this same list instance, so a change here shows in the drop-down after
     * notifyDataSetChanged.
     */
    private ArrayList<String> _items;
    public CComboBox(Context context) {
        super(context);
        createChildControls(context);
        _items = new ArrayList<>();
    }
    public CComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        createChildControls(context);
        _items = new ArrayList<>();
    }
    private void createChildControls(Context context) {
        setOrientation(HORIZONTAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        _text = new AutoCompleteTextView(context);
        _text.setSingleLine();
        // Weight 1 lets the text field take all the width the button leaves free.
        LayoutParams txtparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        addView(_text, txtparams);
        _button = new ImageButton(context);
        _button.setImageResource(android.R.drawable.arrow_down_float);
        _button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the list straight away, without waiting for typed text.
                _text.showDropDown();
            }
        });
        addView(_button, new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    public void setSuggestionSource(ArrayList<String> items) {
        // Clearing and then copying keeps the list instance the adapter uses, and a later change
        // to the caller's list does not reach the drop-down.
        _items.clear();
        _items.addAll(items);
        UnconditionalArrayAdapter<String> adapter = new UnconditionalArrayAdapter<String>(this.getContext(), android.R.layout.simple_spinner_item, _items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _text.setAdapter(adapter);
    }
    public void setSelection(int i) {
        _text.setSelection(i);
    }
    public void setTextColor(int color){
        _text.setTextColor(color);
    }
    public String getText(){
        return _text.getText().toString();
    }
    public void setText(String s){
        _text.setText(s);
    }
    public String[] getItems() {
        // Needs setSuggestionSource to have run first, because before that the adapter is null and
        // this fails.
        ArrayAdapter<String> ar = (ArrayAdapter<String>)_text.getAdapter();
        int i, count = ar.getCount();
        String[] str = new String[count];
        for(i=0; i<count; i++)
            str[i] = ar.getItem(i);
        return str;
    }
    public void removeSelectedItem(){
        String s = getText();
        // Empty or whitespace-only text is ignored without any message.
        if( (s==null) || (s.trim().length() == 0) )
            return;
        UnconditionalArrayAdapter<String> ar = (UnconditionalArrayAdapter<String>)_text.getAdapter();
        // Only an exact, case-sensitive match is removed, and with duplicates remove deletes just
        // the first occurrence.
        if( _items.contains(s) ){
            _text.setText("");
            _items.remove(s);
            ar.notifyDataSetChanged();
        } else
            Toast.makeText(getContext(), getContext().getString(R.string.msg_no_remove), Toast.LENGTH_LONG).show();
    }
    // Adapter whose filter never narrows the list, so the drop-down always shows every item
    class UnconditionalArrayAdapter<T> extends ArrayAdapter<String> {
        public UnconditionalArrayAdapter(Context context, int layoutResourceId, ArrayList<String> items) {
            super(context, layoutResourceId, items);            
        }
        public Filter getFilter() {
            return new NullFilter();
        }
        class NullFilter extends Filter {
            /**
             * No filtering takes place, and publishResults leaves the adapter as it is.
             */
            protected FilterResults performFiltering(CharSequence constraint) {
                return null;
            }
            protected void publishResults(CharSequence constraint, FilterResults results) {
            }
        }
    }
}
