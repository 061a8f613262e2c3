/*
 * Binds PdfListItem entries to rows with a title and a download icon. It uses the same local-copy
 * check as the disaster list, but the background stays as the layout defines it.
 */
package com.garbemex.ina.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbemex.ina.R;
import com.garbemex.ina.constants.AppConfig;
import com.garbemex.ina.utils.FileUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class PdfDistrictListAdapter extends ArrayAdapter<PdfListItem> {

    private int mResource;
    private List<PdfListItem> mListItems;
    private LayoutInflater mInflater;

    public PdfDistrictListAdapter(Context context, int resource, List<PdfListItem> listItems) {
        super(context, resource, listItems);
        mResource = resource;
        mListItems = listItems;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if (convertView != null)
            view = convertView;
        else
            view = mInflater.inflate(mResource, null);

        PdfListItem data = mListItems.get(position);

        TextView textView = view.findViewById(R.id.pdf_district_list_title);
        textView.setText(data.getTitle());

        ImageView icon = view.findViewById(R.id.pdf_district_pdf_download);
        // Hidden by default. It is shown below only when the URL's file name passes the pdf
        // extension check and no file with that decoded name exists in the language folder.
        icon.setVisibility(View.GONE);
        File file = new File(data.getUrl());
        if (FileUtils.checkExtension(file.getName(), "pdf")) {
            try {
                // URLDecoder turns %xx escapes and + into characters, so map+a.pdf is looked up
                // locally as map a.pdf. Java always supports UTF-8, so the catch exists only to
                // satisfy the checked exception.
                String fileName = URLDecoder.decode(file.getName(), "UTF-8");
                String filePath = AppConfig.CREATE_EXTERNAL_STORAGE_FILE_PATH(getContext(), fileName);
                if (FileUtils.exist(filePath) == false)
                    icon.setVisibility(View.VISIBLE);
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return view;
    }
}
