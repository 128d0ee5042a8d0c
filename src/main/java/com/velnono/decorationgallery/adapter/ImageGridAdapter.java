/*
 * Grid adapter that shows one image per URL in the list, loaded through an AbImageDownloader. The
 * constructor sets the downloader's decode size and type 1, and picks loading, error and empty
 * placeholders by picStyle: style 2 uses effect_two and every other style uses effect_three.
 * getView reuses rows through a ViewHolder, sets the image height from a fixed table keyed on
 * screen width and picStyle, then asks the downloader to display the URL. setImageSize
 * reconfigures the same downloader later and redraws the grid.
 */
package com.velnono.decorationgallery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ab.bitmap.AbImageDownloader;
import com.velnono.decorationgallery.R;

import java.util.List;

/**
 * 功能：图片网格适配器
 */
public class ImageGridAdapter extends BaseAdapter {
	private Context mContext;

	private List<String> mImageUrl;
	private AbImageDownloader imageDownloader = null;
	private int mWidth;
	private int mSize;

	public ImageGridAdapter(Context context, int imageWidth, int imageHeight,
			int screeWidth, int picStyle, List<String> imageUrl) {
		this.mContext = context;
		this.mImageUrl = imageUrl;
		// Only the fourth argument, screeWidth, drives the row heights in getView; imageWidth sets
		// the downloader's decode width instead.
		this.mWidth = screeWidth;
		this.mSize = picStyle;

		imageDownloader = new AbImageDownloader(this.mContext);
		imageDownloader.setType(1);
		imageDownloader.setWidth(imageWidth);
		imageDownloader.setHeight(imageHeight);

		if (picStyle == 2) {
			imageDownloader.setLoadingImage(R.drawable.effect_two);
			imageDownloader.setErrorImage(R.drawable.effect_two);
			imageDownloader.setNoImage(R.drawable.effect_two);
		} else {
			imageDownloader.setLoadingImage(R.drawable.effect_three);
			imageDownloader.setErrorImage(R.drawable.effect_three);
			imageDownloader.setNoImage(R.drawable.effect_three);
		}
	}

	@Override
	public int getCount() {
		return mImageUrl.size();
	}

	@Override
	public Object getItem(int position) {
		return mImageUrl.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_grid, parent, false);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The image view is looked up on every call, so a recycled row always gets the right view
		// even though the holder is reused.
		holder.imageItem = (ImageView) convertView.findViewById(R.id.itemsIcon);

		ViewGroup.LayoutParams lp = holder.imageItem.getLayoutParams();
		// Heights are set only for widths 480, 540 and 1080, for example 540 with style 3 gives
		// 174; any other width, and 1080 with style 2, keeps the height from the item layout.
		if (this.mWidth == 480) {
			if (this.mSize == 2) {
				lp.height = 231;
			} else {
				lp.height = 155;
			}
		} else if (this.mWidth == 540) {
			if (this.mSize == 2) {
				lp.height = 264;
			} else {
				lp.height = 174;
			}
		} else if (this.mWidth == 1080) {
			if (this.mSize == 2) {
				// 两列时保持原有高度
			} else {
				lp.height = 352;
			}
		}
		holder.imageItem.setLayoutParams(lp);
		if (mImageUrl.size() != 0) {
			String str = mImageUrl.get(position);
			// The fixed suffix is appended to every URL before it is handed to the downloader.
			imageDownloader.display(holder.imageItem, str + "!w300xh300");
		}

		return convertView;
	}

	private class ViewHolder {
		ImageView imageItem;

	}

	/**
	 * Replaces the decode size, switches all three placeholders to icon, then calls
	 * notifyDataSetChanged so visible cells are drawn again with the new settings.
	 */
	public void setImageSize(int width, int height, int type) {
		imageDownloader.setWidth(width);
		imageDownloader.setHeight(height);
		imageDownloader.setLoadingImage(R.drawable.icon);
		imageDownloader.setErrorImage(R.drawable.icon);
		imageDownloader.setNoImage(R.drawable.icon);
		imageDownloader.setType(1);
		notifyDataSetChanged();
	}
}
