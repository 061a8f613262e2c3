/*
 * Binds PdfListItem entries to rows that show a title, an alternating background and a download
 * icon. The icon appears only when the item's URL names a file that passes the pdf extension check
 * and no file with that decoded name exists under the app's language-specific external folder.
 */
package com.garbemex.ina.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbemex.ina.R;
import com.garbemex.ina.constants.AppConfig;
import com.garbemex.ina.utils.FileUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class PdfDisasterListAdapter extends ArrayAdapter<PdfListItem> {

    private int mResource;
    private List<PdfListItem> mListItems;
    private LayoutInflater mInflater;

    public PdfDisasterListAdapter(Context context, int resource, List<PdfListItem> listItems) {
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

        TextView textView = view.findViewById(R.id.pdf_disaster_list_title);
        textView.setText(data.getTitle());

        RelativeLayout layout = view.findViewById(R.id.pdf_disaster_list_background);
        // Even positions (0, 2, 4…) get style one and odd positions get style two. Both branches
        // set a resource, so recycled rows are always restyled.
        if (position % 2 == 0)
            layout.setBackgroundResource(R.drawable.pdf_disaster_list_item_one_style);
        else
            layout.setBackgroundResource(R.drawable.pdf_disaster_list_item_two_style);

        ImageView icon = view.findViewById(R.id.pdf_disaster_pdf_download);
        // Reset before the check so a recycled row that showed the icon loses it.
        icon.setVisibility(View.GONE);
        // Only the last path segment of the URL is used. A URL ending in /docs/map%20a.pdf gives
        // getName map%20a.pdf, which decodes to map a.pdf, giving the path <external
        // files>/<language code>/map a.pdf.
        File file = new File(data.getUrl());
        if (FileUtils.checkExtension(file.getName(), "pdf")) {
            try {
                String fileName = URLDecoder.decode(file.getName(), "UTF-8");
                // Building the path also creates the language folder when it is missing, as a side
                // effect of drawing the row.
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
