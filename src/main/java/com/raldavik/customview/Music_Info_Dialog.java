/*
 * Builds a themed dialog that lists a song's details. Callers fill the Builder through its setters
 * and then call create. create inflates the info layout and writes each value after its localized
 * label. It loads the album picture from the dia_image string or falls back to a fixed drawable,
 * and wires the OK view to the stored positive listener. Values are read only inside create, so
 * setters called afterwards leave an already built dialog unchanged, and showing it is left to the
 * caller.
 */
package com.raldavik.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldavik.R;
import com.raldavik.loadmusicimage.LoadImageState;
import com.raldavik.loadmusicimage.MyImageLoader;

/*
 * 歌曲详细信息的对话框
 * */
public class Music_Info_Dialog extends Dialog {

	public Music_Info_Dialog(Context context, int theme) {
		super(context, theme);
	}
	public Music_Info_Dialog(Context context) {
		super(context);
	}

	/**
	 * Holds the values until create; each call to create builds a new dialog from the fields as
	 * they are at that moment.
	 */
	public static class Builder {
		private Context context;
		private String dia_title_name;
		private String dia_title_singer;
		private String dia_name;
		private String dia_image;
		private String dia_singer;
		private String dia_album;
		private String dia_size;
		private String dia_time;
		private String dia_rate;
		private String dia_fre;
		private String dia_file;
		private String dia_resource;
		private String dia_form;
		private String dia_soundtype;
		/**
		 * Made per Builder from its context; used only in create, and only when dia_image is set.
		 */
		private MyImageLoader imageLoader = null;
		
		public Builder(Context context) {
			this.context = context;
			imageLoader = new MyImageLoader(context);
		}

		public void setDia_title_name(String dia_title_name) {
			this.dia_title_name = dia_title_name;
		}
		
		public void setDia_title_singer(String dia_title_singer) {
			this.dia_title_singer = dia_title_singer;
		}

		public void setDia_name(String dia_name) {
			this.dia_name = dia_name;
		}

		public void setDia_album(String dia_album) {
			this.dia_album = dia_album;
		}

		public void setDia_singer(String dia_singer) {
			this.dia_singer = dia_singer;
		}

		public void setDia_resource(String dia_resource) {
			this.dia_resource = dia_resource;
		}

		public void setDia_file(String dia_file) {
			this.dia_file = dia_file;
		}

		public void setDia_size(String dia_size) {
			this.dia_size = dia_size;
		}

		public void setDia_form(String dia_form) {
			this.dia_form = dia_form;
		}

		public void setDia_fre(String dia_fre) {
			this.dia_fre = dia_fre;
		}

		public void setDia_bit(String dia_bit) {
			this.dia_bit = dia_bit;
		}

		public void setDia_rate(String dia_rate) {
			this.dia_rate = dia_rate;
		}

		public void setDia_time(String dia_time) {
			this.dia_time = dia_time;
		}

		private String dia_bit;

		public Builder setContentView(View v) {
			return this;
		}

		DialogInterface.OnClickListener positiveButtonClickListener;

		/**
		 * Stores only the listener, which create later invokes from the OK view with
		 * BUTTON_POSITIVE.
		 */
		public Builder setPositiveButton(int positiveButtonText,
				final DialogInterface.OnClickListener listener) {
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText,
				final DialogInterface.OnClickListener listener) {
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				final DialogInterface.OnClickListener listener) {
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText,
				final DialogInterface.OnClickListener listener) {
			return this;
		}

		public Music_Info_Dialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// instantiate the dialog with the custom Theme
			final Music_Info_Dialog dialog = new Music_Info_Dialog(context,
					R.style.Dialog);
			// Inflated with no parent and set as the dialog's content at the end of create. Each
			// row below is the label string followed by the value, and Java string concatenation
			// writes an unset field as the label followed by the text null, for example the name
			// label followed by null.
			View layout = inflater.inflate(R.layout.dialog_music_info, null);
			(((TextView) layout.findViewById(R.id.dia_name)))
			.setText(context.getResources().getString(R.string.dia_name) + dia_name);
			(((TextView) layout.findViewById(R.id.dia_singer)))
			.setText(context.getResources().getString(R.string.dia_singer) + dia_singer);
			(((TextView) layout.findViewById(R.id.dia_album)))
			.setText(context.getResources().getString(R.string.dia_album) + dia_album);
			(((TextView) layout.findViewById(R.id.dia_size)))
			.setText(context.getResources().getString(R.string.dia_size) + dia_size);
			(((TextView) layout.findViewById(R.id.dia_time)))
			.setText(context.getResources().getString(R.string.dia_time) + dia_time);
			(((TextView) layout.findViewById(R.id.dia_rate)))
			.setText(context.getResources().getString(R.string.dia_rate) + dia_rate);
			(((TextView) layout.findViewById(R.id.dia_fre)))
			.setText(context.getResources().getString(R.string.dia_fre) + dia_fre);
			// The file row is the only one hidden when its value is missing; every other row is
			// always filled.
			if (dia_file == null) {
				TextView tempTextView = (((TextView) layout.findViewById(R.id.dia_file)));
				tempTextView.setVisibility(View.GONE);
			} else {
				(((TextView) layout.findViewById(R.id.dia_file)))
				.setText(context.getResources().getString(R.string.dia_file) + dia_file);
			}
			(((TextView) layout.findViewById(R.id.dia_resource)))
			.setText(context.getResources().getString(R.string.dia_resource) + dia_resource);
			(((TextView) layout.findViewById(R.id.dia_form)))
			.setText(context.getResources().getString(R.string.dia_form) + dia_form);
			(((TextView) layout.findViewById(R.id.dia_title_name)))
			.setText(dia_title_name);
			(((TextView) layout.findViewById(R.id.dia_title_singer)))
			.setText(dia_title_singer);
			(((TextView) layout.findViewById(R.id.dia_soundtype)))
			.setText(context.getResources().getString(R.string.dia_soundtype) + dia_soundtype);
			
			ImageView albumlogo=(ImageView) layout.findViewById(R.id.dia_image);
			// With an image source, the placeholder drawable id is handed to the loader before
			// DisplayImage fills albumlogo. The callbacks are empty, so start, error and end are
			// not acted on. Without a source the same drawable is set directly.
			if(dia_image!=null){
				imageLoader.setImageDrawableId(R.drawable.music_online);
				imageLoader.DisplayImage(dia_image,albumlogo,new LoadImageState() {
					
					@Override
					public void loadImageStart() {
					}
					
					@Override
					public void loadImageError() {
					}
					
					@Override
					public void loadImageEnd() {
					}
				});
			}else{
				albumlogo.setImageResource(R.drawable.music_online);
			}

			((TextView)(layout.findViewById(R.id.dia_ok))).setOnClickListener(new android.view.View.OnClickListener() {
				// Passes the built dialog and BUTTON_POSITIVE to the listener, which is called
				// without a null check, so a positive listener must be set before create; the
				// dialog is not dismissed here.
				public void onClick(View v) {
					positiveButtonClickListener.onClick(dialog,
							DialogInterface.BUTTON_POSITIVE);
				}
			});
			// The content is set before returning, so the caller only has to show the result.
			dialog.setContentView(layout);
			return dialog;
		}

		public void setDia_soundtype(String dia_soundtype) {
			this.dia_soundtype = dia_soundtype;
		}
		public Window getWindow() {
			return null;
		}
		
		public String getDia_image() {
			return dia_image;
		}
		public void setDia_image(String dia_image) {
			this.dia_image = dia_image;
		}
	}
}
