/*
 * Binds a list of call records, each a map of strings, to rows showing the dialled number and the
 * start time. A row is inflated only when convertView is null. Its two TextViews are cached in a
 * CallHolder set as the row's tag, so recycled rows skip findViewById.
 */
package com.rennovik.android.wepayyou.utilities;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rennovik.android.wepayyou.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CallHistoryAdapter extends ArrayAdapter<HashMap<String, String>> {
    /**
     * Must be an Activity, because getView casts it to get a LayoutInflater.
     */
    Context context; 
    int layoutResourceId;    
    ArrayList<HashMap<String, String>> data = null;
    
    public CallHistoryAdapter(Context context, int layoutResourceId, ArrayList<HashMap<String, String>> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        CallHolder holder = null;
       
        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new CallHolder();
            holder.tvDialledNumber = (TextView)row.findViewById(R.id.orignum);
            holder.tvDate = (TextView)row.findViewById(R.id.starttime);
            
            row.setTag(holder);
        }
        else
        {
            holder = (CallHolder)row.getTag();
        }
        
        // The position indexes data directly, the list passed to the constructor.
        HashMap<String, String> call = data.get(position);
        
        String orignum;
        
        // Records without a key show placeholder text instead of an empty line.
        if (call.containsKey("orignum")) {
        	orignum = call.get("orignum");
        } else {
        	orignum = "Unknown number";
        }
        
        holder.tvDialledNumber.setText(orignum);
        
        String startDate;
        
        if (call.containsKey("startdt")) {
        	startDate = call.get("startdt");
        } else {
        	startDate = "Unknown date";
        }
        
        holder.tvDate.setText(startDate); 
        
        return row;
    }

    /**
     * Caches one row's views; stored as the row's tag when the row is inflated.
     */
    static class CallHolder
    {
        TextView tvDialledNumber;
        TextView tvDate;
    }

}
