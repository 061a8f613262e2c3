/*
 * Fills each row of a message list from one MessageData item, reusing a recycled row view when one
 * is passed in. getView finds the title, sent-time, category and sound-icon views by id and skips
 * any the layout lacks. It then colours the row by read state. The sent time is shown in the
 * device's date format when it parses as yyyy-MM-dd HH:mm:ss, and as raw text otherwise. The time,
 * category (only when mContext is set), icon and colours are reset on each call, so a reused row
 * does not keep the previous item's state.
 */
package com.garbemex.ina.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garbemex.ina.R;
import com.garbemex.ina.database.MessageData;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class InfoListAdapter extends ArrayAdapter<MessageData> {

    private static final String ID = "_id";
    private static final String TITLE = "title";
    private static final String BODY = "body";
    private static final String SENT_TIME = "sent_time";
    private static final String ALREADY_READ = "already_read";
    private static final String PLAY_TYPE = "play_type";
    private static final String CATEGORY = "category";
    private static final String CATEGORY_VAL_ALL = "all";
    /**
     * The category values getView compares with data.category; only the last two lead to a label
     * string.
     */
    private static final String CATEGORY_VAL_BOUSAI = "bousai";
    private static final String CATEGORY_VAL_GYOUSEI = "gyousei";
    private static final String CATEGORY_VAL_BOUHAN = "bouhan";


    private Context mContext;
    private int mResource;
    private List<MessageData> mListItems;
    /**
     * Taken from the context once in the constructor and used only when no recycled view is
     * supplied.
     */
    private LayoutInflater mInflater;

    public InfoListAdapter (Context context, int resource, List<MessageData> listItems) {
        super(context, resource, listItems);
        mContext = context;
        mResource = resource;
        mListItems = listItems;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        // The list hands back a previously returned row as convertView, so the code below must
        // overwrite or reset each view rather than assume a freshly inflated layout.
        if (convertView != null)
            view = convertView;
        else
            view = mInflater.inflate(mResource, null);

        // position must lie within mListItems, or get throws.
        final MessageData data = mListItems.get(position);

        TextView titleView = view.findViewById(R.id.message_cell_title);
        if (titleView != null)
            titleView.setText(data.title);

        TextView textView = view.findViewById(R.id.message_cell_sent_time);
        if (textView != null) {
            if (data.sentTime != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Parsing with a ParsePosition signals failure through getErrorIndex and a null
                // result instead of a ParseException. It also accepts a matching prefix, so extra
                // text after the seconds field still counts as success.
                ParsePosition pp = new ParsePosition(0);
                Date date = sdf.parse(data.sentTime, pp);

                if (pp.getErrorIndex() < 0) {
                    // 送信時刻がDATE型フォーマットの文字列である場合
                    // マシンの現在の日時設定のフォーマットで日時表記する
                    if (mContext != null && date != null) {
                        // DateUtils formats the instant using the device's locale and clock
                        // settings; the three flags make date, time and year appear together.
                        textView.setText(DateUtils.formatDateTime(mContext, date.getTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
                    } else {
                        textView.setText(data.sentTime);
                    }
                } else {
                    // 送信時刻が DATE型フォーマットでない場合は設定されている文字列のまま表記する
                    textView.setText(data.sentTime);
                }
            } else {
                // Cleared explicitly so a recycled row does not keep the previous item's time.
                textView.setText("");
            }
        }

        textView = view.findViewById(R.id.message_cell_category);
        if (textView != null && mContext != null) {
            // Cleared first, then set only for gyousei or bouhan, so bousai and any other value
            // stay blank. data.category must be non-null because equals is called on it.
            textView.setText("");
            if (data.category.equals(CATEGORY_VAL_BOUSAI))
                textView.setText("");
            else if (data.category.equals(CATEGORY_VAL_GYOUSEI))
                textView.setText(mContext.getResources().getText(R.string.info_category_gyousei));
            else if (data.category.equals(CATEGORY_VAL_BOUHAN))
                textView.setText(mContext.getResources().getText(R.string.info_category_bouhan));
        }

        ImageView imageView = view.findViewById(R.id.message_cell_image_sound);
        if (imageView != null) {
            // Hidden first so a recycled row loses the icon, then shown for any non-zero playType.
            imageView.setVisibility(View.GONE);

            if (data.playType != 0) {
                imageView.setVisibility(View.VISIBLE);
            }
        }

        final Boolean alreadyRead = data.alreadyRead;
        final View icon = view.findViewById(R.id.message_unread_icon);
        // alreadyRead is unboxed here, so it must be non-null. Read rows get the read colours and
        // no unread marker; unread rows get the reverse. titleView is used without a null check,
        // so the layout must contain message_cell_title.
        if (alreadyRead == true){
            view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.info_message_list_row_read));
            titleView.setTextColor(ContextCompat.getColor(mContext, R.color.info_message_list_text_read));
            if( icon != null){
                icon.setVisibility(View.GONE);
            }
        } else {
            view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.info_message_list_row_unread));
            titleView.setTextColor(ContextCompat.getColor(mContext, R.color.info_message_list_text_unread));
            if( icon != null){
                icon.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }
}
