/*
 * Turns a list of CustomListItem records into list rows, choosing a row layout by each item's Type
 * (0 to 6) and filling it in. The row can be plain or colored text, an image read from the app's
 * storage folder, a question with its replies and a reply box, a question entry box, a web page,
 * or a checkable entry. getItemViewType returns that same Type, so getViewTypeCount's 7 has to
 * cover every Type value used. Each item's listener is attached to the input fields and submit
 * buttons built for it, so clicks go back to the code that built the item list.
 */
package com.zentevel.pocketmed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public class CustomListViewAdapter extends BaseAdapter{
    LayoutInflater mInflater;
    /**
     * Used in getView to read string resources, to reach the application state and to run the
     * topic query.
     */
    Context localcontext=null;
    ArrayList<CustomListItem> arraySource;

    public CustomListViewAdapter(Context context, ArrayList<CustomListItem> arrayItem){
        mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        arraySource=arrayItem;
        localcontext=context;
    }
	
	public int getCount(){
	   return arraySource.size();
	}
	
	public Object getItem(int position){
	   return arraySource.get(position);
	}
	
	/**
	 * The row position doubles as the id, so ids follow list order, not item identity.
	 */
	public long getItemId(int position) {
	   return position;
	}
	
	/**
	 * The list framework expects this to be below getViewTypeCount(), so Type must stay within 0
	 * to 6.
	 */
	public int getItemViewType(int position) {
		return arraySource.get(position).Type;
	}
	
	/**
	 * One view type for each Type case in getView; Types 0 and 6 share the textview layout but are
	 * counted as separate types.
	 */
	public int getViewTypeCount() {
		return 7;
	}
	
	public View getView(int position, View convertView, ViewGroup parent){
		View view = null;
		
		// view starts as null, so this branch always runs and every call inflates a new layout;
		// convertView is not reused.
		if(view==null){
			int res=0;
			// A Type outside 0 to 6 leaves res at 0, so inflate has no layout to load.
			switch(arraySource.get(position).Type){
				case 0: res=R.layout.textview;break;
				case 1: res=R.layout.imageview;break;
				case 2: res=R.layout.questioncellview;break;
				case 3: res=R.layout.questionsubmitview;break;
				case 4: res=R.layout.customwebviewcell;break;
				case 5: res=R.layout.packagelistcell;break;
				case 6: res=R.layout.textview;break;
			}
			// attachToRoot is false because the list adds the row itself; parent only supplies
			// layout parameters.
			view=mInflater.inflate(res,parent,false);
		}
		
		// Gray levels fed to Color.rgb: buttons are tinted 60 with text at 100, and text fields
		// are tinted 40 with text at 200, so for example txt_bg gives rgb(40,40,40).
		final int but_bg=60;
		final int but_fg=100;
		final int txt_bg=40;
		final int txt_fg=200;
		
		switch(arraySource.get(position).Type){
			case 0:{
				final TextView txt = (TextView) view.findViewById(R.id.text);
				// The font size is a string resource parsed as a float, so that resource must hold
				// a number.
				txt.setTextSize(Float.valueOf(localcontext.getString(R.string.default_font_size)));
				// With Tag 8, Text must parse as an integer id; it is passed to
				// Topic.getListOfTopics, and the tName of the Topic built from that cursor is
				// shown instead of the raw text.
				if(arraySource.get(position).Tag==8){
					Cursor d=Topic.getListOfTopics(localcontext,Integer.valueOf(arraySource.get(position).Text));
					Topic t=new Topic(d);
					txt.setText(t.tName);
				}
				else{
					// The regex "\\t" matches tab characters, and they are removed before display.
					String n = arraySource.get(position).Text.replaceAll("\\t", "");
					txt.setText(n);
				}

				// Tag picks the background shade and text color; any other tag keeps the freshly
				// inflated layout's defaults.
				switch(arraySource.get(position).Tag){
					case 0:{
						txt.setBackgroundResource(R.color.gray_3);
						txt.setTextColor(Color.WHITE);
					}break;
					case 17:{
						txt.setBackgroundResource(R.color.gray_2);
					}break;
					case 12:case 13:{
						txt.setBackgroundResource(R.color.gray_1);
					}break;
					case 7:{
						txt.setBackgroundResource(R.color.gray_3);
					}break;
					case 8:{
						txt.setBackgroundResource(R.color.gray_2);
						txt.setTextColor(Color.WHITE);
					}break;
					case 15: {
						txt.setBackgroundResource(R.color.gray_2);
						txt.setTextColor(Color.GREEN);
						txt.setBackgroundResource(R.color.gray_3);
					} break;
					case 18: {
						txt.setTextColor(Color.WHITE);
						txt.setBackgroundResource(R.color.gray_3);
					} break;
					case 14:{
						txt.setTextColor(Color.LTGRAY);
					}break;
					case 19:{
						txt.setBackgroundResource(R.color.gray_4);
						txt.setTextColor(Color.WHITE);
					}break;
				}
			}break;
			case 1:{
				// Any failure, such as a missing or unreadable file, is only printed, and the row
				// keeps the layout's image view without a picture.
				try{
					final AspectRatioImageView img = (AspectRatioImageView) view.findViewById(R.id.img);
					SharedAppState appState=(SharedAppState)localcontext.getApplicationContext();
                    // Text is a file name appended to FOLDER_SDCARD without adding a separator.
                    File imgFile = new File(appState.FOLDER_SDCARD+arraySource.get(position).Text);
                    FileInputStream is = new FileInputStream(imgFile);
                    img.setImageDrawable( Drawable.createFromStream(is,null) );
                    is.close();
				}
				catch(Exception exception){exception.printStackTrace();}

			}break;
			case 2:{
				final TextView questionwho=(TextView)view.findViewById(R.id.questionwho);
				final TextView questiondetail=(TextView)view.findViewById(R.id.questiondetail);
				final TextView questionwhen=(TextView)view.findViewById(R.id.questionwhen);
				final LinearLayout replylinearlayout=(LinearLayout)view.findViewById(R.id.replylistview);
				// Entry 0 of replyData is shown as the question, so the list must hold at least
				// one entry.
				final ArrayList<ReplyData> replySource=arraySource.get(position).replyData;
				questionwho.setText(replySource.get(0).memberName);
				questionwhen.setText(replySource.get(0).timestamp);
				questiondetail.setText(replySource.get(0).text);

				// Replies start at index 1; three entries, for example, give one question and two
				// reply cells.
				for(int i=1;i<replySource.size();++i){
					final LinearLayout replycell=(LinearLayout)View.inflate(localcontext, R.layout.replycellview, null);
					final TextView replydetail=(TextView)replycell.findViewById(R.id.replydetail);
					replydetail.setText(replySource.get(i).text);
					final TextView replywho=(TextView)replycell.findViewById(R.id.replywho);
					replywho.setText(replySource.get(i).memberName);
					final TextView replywhen=(TextView)replycell.findViewById(R.id.replywhen);
					replywhen.setText(replySource.get(i).timestamp);
					replylinearlayout.addView(replycell);
				}
				

				
				// A reply box is appended after the replies; it reuses the question-submit layout
				// with the reply hint.
				LinearLayout replyInputView=(LinearLayout)View.inflate(localcontext,R.layout.questionsubmitview,null);
				
					EditText replytext=(EditText)replyInputView.findViewById(R.id.questiontextinput);
					// The text field's tag is a String while the button's tag is an Integer, so
					// the shared listener receives different tag types from the two views.
					replytext.setTag(String.valueOf(R.id.questiontextinput));
					replytext.setOnClickListener(arraySource.get(position).listener);
					replytext.setHint(R.string.CAPTION_REPLYSUBMIT_DEFAULT);
					replytext.setTextColor(Color.rgb(txt_fg,txt_fg,txt_fg));
					replytext.getBackground().setColorFilter(Color.rgb(txt_bg,txt_bg,txt_bg), PorterDuff.Mode.MULTIPLY);
					
					final Button replySubmitButton=(Button) replyInputView.findViewById(R.id.questionsubmitbutton);
					replySubmitButton.getBackground().setColorFilter(Color.rgb(but_bg,but_bg,but_bg), PorterDuff.Mode.MULTIPLY);
					replySubmitButton.setText(R.string.CAPTION_QSUBMIT_BUTTON);
					replySubmitButton.setTextColor(Color.rgb(but_fg,but_fg,but_fg));
					replySubmitButton.setOnClickListener(arraySource.get(position).listener);
					// The button carries the id of entry 0, the question being replied to.
					replySubmitButton.setTag(replySource.get(0).id);
				
				replylinearlayout.addView(replyInputView);
			}break;
			case 3:{
				final EditText edittext=(EditText)view.findViewById(R.id.questiontextinput);
				edittext.setTag(String.valueOf(R.id.questiontextinput));
				edittext.setOnClickListener(arraySource.get(position).listener);
				edittext.setHint(R.string.CAPTION_QSUBMIT_DEFAULT);
				edittext.setTextColor(Color.rgb(txt_fg,txt_fg,txt_fg));
				edittext.getBackground().setColorFilter(Color.rgb(txt_bg,txt_bg,txt_bg), PorterDuff.Mode.MULTIPLY);
				
				final Button button=(Button) view.findViewById(R.id.questionsubmitbutton);
				button.getBackground().setColorFilter(Color.rgb(but_bg,but_bg,but_bg), PorterDuff.Mode.MULTIPLY);
				button.setText(R.string.CAPTION_QSUBMIT_BUTTON);
				button.setTextColor(Color.rgb(but_fg,but_fg,but_fg));
				button.setOnClickListener(arraySource.get(position).listener);
				// Text must parse as an integer here, or Integer.valueOf throws; the number
				// becomes the button's tag.
				button.setTag(Integer.valueOf(arraySource.get(position).Text));
				
			}break;
			case 4:{
				CustomWebView w=(CustomWebView)view.findViewById(R.id.webView);
				// Text is used directly as the URL to load.
				w.loadUrl(arraySource.get(position).Text);
			}break;
			case 5:{
				CheckedTextView ctv=(CheckedTextView)view.findViewById(R.id.checkedtextview);
				ctv.setText(arraySource.get(position).Text);
				// The check mark follows the item's isChecked flag.
				ctv.setChecked(arraySource.get(position).isChecked);
			}break;
			case 6:{
				final TextView text = (TextView) view.findViewById(R.id.text);
				text.setTextSize(Float.valueOf(localcontext.getString(R.string.default_font_size)));
				String n = arraySource.get(position).Text.replaceAll("\\t", "");
				text.setText(n);
                // The postfix string is appended to the tab-stripped text, and the row is then
                // shown in cyan on gray_2.
                text.setText(text.getText()+localcontext.getString(R.string.CAPTION_STATISTICS_TODAYEXAM_SELECTED_ANSWER_POSTFIX));
				text.setBackgroundResource(R.color.gray_2);
				text.setTextColor(Color.CYAN);
			}break;
		}
		return view;
	}
}
