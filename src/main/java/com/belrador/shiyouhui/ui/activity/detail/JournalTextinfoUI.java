/*
 * Edits one piece of text and hands it back to the caller with setResult(1) and the extras
 * position, add, text_size, text_color and text_info. The mode comes from the intent: position -1
 * gives title mode, with a 20-character cap and the font panel hidden; any other position gives
 * body mode, with a 5000-character cap, a size spinner and a color picker. In the picker,
 * font_color_choose stays in step across a palette strip, three SeekBars and three numeric fields;
 * select_position (palette index, or -1 for the fields) and by_seekbar decide which source
 * showColor reads. initBarTint relies on position and the font values that getLayoutId reads from
 * the intent, so getLayoutId must run first.
 */
package com.belrador.shiyouhui.ui.activity.detail;

import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrador.shiyouhui.R;
import com.belrador.shiyouhui.ui.activity.BaseActivity;
import com.belrador.shiyouhui.ui.view.HorizontalListView;
import com.belrador.shiyouhui.utils.TLog;
import com.belrador.shiyouhui.utils.ToastUtils;

/**
 * 文本编辑界面 添加文字 编辑文字
 */
public class JournalTextinfoUI extends BaseActivity implements View.OnClickListener {

    private boolean add = false;
    private RelativeLayout title_bar;
    private EditText text_info;
    private int position;


    @Override
    public int getLayoutId() {
        // A missing "position" extra defaults to -1, which selects title mode.
        position = getIntent().getIntExtra("position", -1);
        add = getIntent().getBooleanExtra("add", false);
        // When add is true the incoming size and color extras are ignored and the field defaults
        // 14 and "#000000" stay.
        if (!add) {
            font_size_choose = getIntent().getIntExtra("text_size", 14);
            font_color_choose = getIntent().getStringExtra("text_color");
            if (font_color_choose == null) {
                font_color_choose = "#000000";
            }
        }
        TLog.log("font_size_choose=" + font_size_choose);
        return R.layout.journal_edit_textinfo_ui;
    }

    private LinearLayout font_set;
    /**
     * Each label has "px" stripped before the number is given to setTextSize, which reads a plain
     * float as sp, so "16px" sets 16sp.
     */
    private String text_size_values[] = new String[]{"10px", "11px", "12px", "14px", "16px", "18px", "24px", "36px"};
    /**
     * Index 1 is "#000000", the same index initBarTint selects when the starting color is black.
     */
    private String normal_color_values[] = {
            "#FFFFFF",
            "#000000",
            "#c00000",
            "#ff0000",
            "#ffc000",
            "#ffff00",
            "#92d050",
            "#00b050",
            "#00b0f0",
            "#0000ff",
            "#0070c0",
            "#002060",
            "#7030a0"};
    private Spinner font_size;
    private int font_size_choose = 14;
    private String font_color_choose = "#000000";
    private TextView font_color;
    private HorizontalListView normal_colors;
    /**
     * A value above -1 is a palette index; -1 means the color is built from the three RGB fields.
     */
    private int select_position = -1;
    private SeekBar red, green, blue;
    private EditText red_value, green_value, blue_value;
    /**
     * Set only when a SeekBar drag starts, so onProgressChanged copies the bar into its field only
     * during a drag; a palette click or any focus change on an RGB field clears it.
     */
    private boolean by_seekbar = false;

    @Override
    protected void initBarTint() {
        title_bar = (RelativeLayout) findViewById(R.id.title_bar);
        title_bar.getChildAt(2).setVisibility(View.VISIBLE);
        title_bar.getChildAt(2).setOnClickListener(this);
        ((TextView) title_bar.getChildAt(1)).setText("\u4fdd\u5b58");
        title_bar.getChildAt(1).setVisibility(View.VISIBLE);
        title_bar.getChildAt(1).setOnClickListener(this);

        font_set = (LinearLayout) findViewById(R.id.font_set);
        text_info = (EditText) findViewById(R.id.text_info);
        // A missing text extra starts the editor empty instead of passing null to setText.
        text_info.setText(getIntent().getStringExtra("text") == null ? "" : getIntent().getStringExtra("text"));
        // font_color_choose must be a "#RRGGBB" string here, since Color.parseColor throws on a
        // malformed value.
        text_info.setTextColor(Color.parseColor(font_color_choose));
        if (position == -1) {
            ((TextView) title_bar.getChildAt(0)).setText("\u7f16\u8f91\u6807\u9898");
            text_info.setHint("\u4e0d\u8d85\u8fc720\u5b57");
            text_info.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Trimming calls setText, which fires this watcher again with exactly 20
                    // characters and stops there; pasting 25 characters keeps the first 20 and
                    // shows a toast.
                    if (s.length() > 20) {
                        text_info.setText(s.toString().substring(0, 20));
                        ToastUtils.show("\u4e0d\u80fd\u8d85\u8fc720\u5b57");
                    }
                }
            });
        } else {
            ((TextView) title_bar.getChildAt(0)).setText("\u7f16\u8f91\u6587\u672c");
            text_info.setHint("\u4e0d\u8d85\u8fc75000\u5b57");
            text_info.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Same trim-and-refire pattern as the title watcher, with a 5000-character
                    // cap.
                    if (s.length() > 5000) {
                        text_info.setText(s.toString().substring(0, 5000));
                        ToastUtils.show("\u4e0d\u80fd\u8d85\u8fc75000\u5b57");
                    }
                }
            });
        }
        // Only body mode builds the picker; in title mode these views stay null and font_set is
        // hidden, so showColor is never reached.
        if (position != -1) {
            font_size = (Spinner) findViewById(R.id.font_size);
            font_size.setAdapter(new ArrayAdapter(this, android.R.layout.test_list_item, text_size_values));
            font_size.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner position indexes text_size_values, so selecting "24px" stores 24
                    // and resizes the text.
                    font_size_choose = Integer.valueOf(text_size_values[position].replace("px", ""));
                    text_info.setTextSize(font_size_choose);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            font_color = (TextView) findViewById(R.id.font_color);
            // The swatch starts black; for any other starting color the RGB field updates below
            // trigger showColor, which repaints it.
            font_color.setBackgroundColor(Color.parseColor(normal_color_values[1]));
            normal_colors = (HorizontalListView) findViewById(R.id.normal_colors);
            normal_colors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int posi, long id) {
                    // Only the palette index is stored; showColor reads the hex value and pushes
                    // it into the bars and fields.
                    select_position = posi;
                    by_seekbar = false;
                    showColor();
                }
            });
            red = (SeekBar) findViewById(R.id.red);
            green = (SeekBar) findViewById(R.id.green);
            blue = (SeekBar) findViewById(R.id.blue);
            red.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Clearing the palette index before a drag makes showColor build the color
                    // from the fields the bar writes to.
                    select_position = -1;
                    by_seekbar = true;
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser filters out the setProgress calls made by showColor and the field
                    // watchers, so those do not write back into the fields.
                    if (by_seekbar && fromUser) {
                        // Setting the field also fires its watcher, which updates the bar and
                        // calls showColor before the call just below runs.
                        red_value.setText("" + progress);
                        showColor();
                    }
                }
            });
            green.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    by_seekbar = true;
                    select_position = -1;
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (by_seekbar && fromUser) {
                        green_value.setText("" + progress);
                        showColor();
                    }
                }
            });
            blue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    select_position = -1;
                    by_seekbar = true;
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (by_seekbar && fromUser) {
                        blue_value.setText("" + progress);
                        showColor();
                    }
                }
            });
            red_value = (EditText) findViewById(R.id.red_value);
            green_value = (EditText) findViewById(R.id.green_value);
            blue_value = (EditText) findViewById(R.id.blue_value);
            red_value.setText("0");
            green_value.setText("0");
            blue_value.setText("0");

            red_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Focus moving into or out of a field ends drag mode, so typed values are not
                    // overwritten by bar updates.
                    by_seekbar = false;
                }
            });
            green_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    by_seekbar = false;
                }
            });
            blue_value.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    by_seekbar = false;
                }
            });
            red_value.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Every change to this field, including setText calls from showColor, drops
                    // the palette index, so the next showColor reads the fields.
                    select_position = -1;
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // An emptied field is reset to "0", and that reset fires this watcher again
                    // with a numeric value.
                    if (TextUtils.isEmpty(s)) {
                        red_value.setText("0");
                        red.setProgress(0);
                    } else {
                        // Values above 255 are clamped by rewriting the field, and the refired
                        // watcher then moves the bar; typing "300" leaves "255" and the bar at
                        // 255.
                        if (Integer.valueOf(s.toString()) > 255) {
                            red_value.setText("255");
                        } else {
                            red.setProgress(Integer.valueOf(s.toString()));
                        }
                    }
                    showColor();
                }
            });
            green_value.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    select_position = -1;
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (TextUtils.isEmpty(s)) {
                        green_value.setText("0");
                        green.setProgress(0);
                    } else {
                        if (Integer.valueOf(s.toString()) > 255) {
                            green_value.setText("255");
                        } else {
                            green.setProgress(Integer.valueOf(s.toString()));
                        }
                    }
                    showColor();
                }
            });
            blue_value.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    select_position = -1;
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (TextUtils.isEmpty(s)) {
                        blue_value.setText("0");
                        blue.setProgress(0);
                    } else {
                        if (Integer.valueOf(s.toString()) > 255) {
                            blue_value.setText("255");
                        } else {
                            blue.setProgress(Integer.valueOf(s.toString()));
                        }
                    }
                    showColor();
                }
            });
            // Black only marks palette index 1; the text already shows black from the earlier
            // setTextColor, so showColor is not called here.
            if ("#000000".equals(font_color_choose)) {
                select_position = 1;
            } else {
                // Each two-digit hex pair becomes a channel value, for example "#1e90ff" gives 30,
                // 144 and 255.
                int r = Integer.parseInt(font_color_choose.substring(1, 3), 16);
                int g = Integer.parseInt(font_color_choose.substring(3, 5), 16);
                int b = Integer.parseInt(font_color_choose.substring(5, 7), 16);
                red.setProgress(r);
                green.setProgress(g);
                blue.setProgress(b);
                // The field watchers are already attached, so each setText runs showColor; the
                // color passes through intermediate mixes (red alone, then red with green) and
                // ends as the full incoming color.
                red_value.setText(r + "");
                green_value.setText(g + "");
                blue_value.setText(b + "");
            }
            adapter = new MyAdapter();
            normal_colors.setAdapter(adapter);

            // Matches the incoming size against the labels, so 18 selects "18px"; if no label
            // matches, no selection is made here.
            for (int i = 0; i < text_size_values.length; i++) {
                if (text_size_values[i].equals(font_size_choose + "px")) {
                    font_size.setSelection(i);
                    break;
                }
            }
        } else {
            font_set.setVisibility(View.GONE);
        }
    }

    protected void showColor() {
        if (select_position > -1) {
            // In palette mode the text color is never set directly here; the setText calls below
            // fire the field watchers, which clear select_position and apply the color through the
            // field branch.
            font_color_choose = normal_color_values[select_position];
            font_color.setBackgroundColor(Color.parseColor(font_color_choose));
            int r = Integer.parseInt(font_color_choose.substring(1, 3), 16);
            int g = Integer.parseInt(font_color_choose.substring(3, 5), 16);
            int b = Integer.parseInt(font_color_choose.substring(5, 7), 16);
            red.setProgress(r);
            green.setProgress(g);
            blue.setProgress(b);
            // Each setText re-enters showColor through the watchers before the next line runs, so
            // the color is rebuilt from fields partly updated to the palette value.
            red_value.setText(r + "");
            green_value.setText(g + "");
            blue_value.setText(b + "");
        } else {
            // Each channel becomes hex and is zero-padded to two digits, so 192, 0 and 80 give
            // "#c00050".
            String red = "" + Integer.toHexString(Integer.valueOf(red_value.getText().toString()));
            String green = "" + Integer.toHexString(Integer.valueOf(green_value.getText().toString()));
            String blue = "" + Integer.toHexString(Integer.valueOf(blue_value.getText().toString()));
            if (red.length() == 1) {
                red = "0" + red;
            }
            if (green.length() == 1) {
                green = "0" + green;
            }
            if (blue.length() == 1) {
                blue = "0" + blue;
            }
            String color = ("#" + red) + green + blue;
            text_info.setTextColor(Color.parseColor(color));
            font_color_choose = color;
            font_color.setBackgroundColor(Color.parseColor(color));
        }
    }

    private MyAdapter adapter;

    /**
     * Draws one color swatch per palette entry; getItem and getItemId carry no data, because
     * clicks use only the position.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return normal_color_values.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            // Rows are reused through the Holder stored in the view tag, so only new rows inflate
            // the layout.
            if (convertView == null) {
                convertView = View.inflate(JournalTextinfoUI.this, R.layout.color_item, null);
                holder = new Holder();
                holder.color = (TextView) convertView.findViewById(R.id.color);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.color.setBackgroundColor(Color.parseColor(normal_color_values[position]));
            return convertView;
        }

        class Holder {
            TextView color;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.bar_right_button:
                // An empty editor blocks saving and shows a toast instead of returning a result.
                if (TextUtils.isEmpty(text_info.getText())) {
                    ToastUtils.show("\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a");
                } else {
                    // In title mode the size and color returned are the ones read from the intent
                    // or the defaults, since no picker exists to change them.
                    Intent in = new Intent();
                    in.putExtra("position", position);//-1是编辑标题
                    in.putExtra("add", add);
                    in.putExtra("text_size", font_size_choose);
                    in.putExtra("text_color", font_color_choose);
                    in.putExtra("text_info", text_info.getText().toString());
                    // Result code 1 marks a save; leaving through the back control sets no result.
                    setResult(1, in);
                    finish();
                }
                break;
        }
    }

}
