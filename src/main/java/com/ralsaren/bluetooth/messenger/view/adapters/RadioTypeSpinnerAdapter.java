/*
 * Adapts an array of radio types to a spinner. It uses the platform's plain spinner layouts for
 * the closed view and for the dropdown rows, then replaces each row's text with the type's string
 * resource instead of the item's default text.
 */
package com.ralsaren.bluetooth.messenger.view.adapters;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralsaren.bluetooth.messenger.model.RadioTypeModel;

/**
 * Radio types for the add-contact spinner, each shown by its name.
 */
public class RadioTypeSpinnerAdapter extends ArrayAdapter<RadioTypeModel> {

    public RadioTypeSpinnerAdapter(FragmentActivity activity, RadioTypeModel[] types) {
        super(activity, android.R.layout.simple_spinner_item, types);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return named(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return named(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * Both the closed view and every dropdown row pass through here. The cast holds because both
     * platform layouts are a single TextView. setText takes the item's resource id, so
     * getNameResId must name a string resource.
     */
    private View named(int position, View view) {
        ((TextView) view).setText(getItem(position).getNameResId());
        return view;
    }
}
