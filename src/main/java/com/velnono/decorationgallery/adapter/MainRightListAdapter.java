/*
 * Adapter for a right-hand menu list of strings, where three constructor flags choose extra marks
 * read from the "Image" preferences file. One flag shows an arrow on every row. Another shows the
 * stored imageType text only on the row whose position equals the stored typeIndex. The third
 * shows a check mark on the row at the stored fiveIndex when the stored brandId is non-zero and
 * equals this adapter's brand id. Preferences are read inside each getView, so newly stored values
 * appear on the next redraw.
 */
package com.velnono.decorationgallery.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnono.decorationgallery.R;

import java.util.List;

/**
 * 功能：右侧菜单列表适配器
 */
public class MainRightListAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> mContent;
	private SharedPreferences sp;
	private boolean mIsImageShow = false;// 项目，风格显示箭头
	private boolean mIsTvShow = false;// 话题，空间显示子项
	private boolean mArrowOrDraw = false;// 品牌适配器不同
	private int mBrandId = 0;// 品牌id

	public MainRightListAdapter(Context context, List<String> content,
			boolean ImageShow, boolean tvChildShow, boolean ArrowOrDraw,
			int brandId) {
		this.mContext = context;
		this.mContent = content;
		this.mIsImageShow = ImageShow;
		this.mIsTvShow = tvChildShow;
		this.mArrowOrDraw = ArrowOrDraw;
		this.mBrandId = brandId;
		// Opens the same "Image" file that BaseActivity writes through its image editor.
		sp = this.mContext.getSharedPreferences("Image", Context.MODE_PRIVATE);
	}

	@Override
	public int getCount() {
		return this.mContent.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mContent.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		int imagestyle;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_main_menu_list, parent, false);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvContent = (TextView) convertView
				.findViewById(R.id.menu_right_imagetype);

		// 右侧带有箭头显示(风格)
		if (mIsImageShow == true) {
			// When both this flag and mArrowOrDraw are set, the later block uses the same view and
			// can replace the arrow or hide it.
			holder.ivArrow = (ImageView) convertView
					.findViewById(R.id.menu_right_imageview);
			holder.ivArrow.setImageResource(R.drawable.jiantou);
			holder.ivArrow.setVisibility(View.VISIBLE);
		}

		// 右侧带有文字显示(空间)
		if (mIsTvShow == true) {
			// With no stored typeIndex the default 0 makes the first row the one that shows the
			// text.
			imagestyle = sp.getInt("typeIndex", 0);
			holder.tvChild = (TextView) convertView
					.findViewById(R.id.menu_right_childtv);
			if (imagestyle == position) {
				holder.tvChild.setText(sp.getString("imageType", ""));
				holder.tvChild.setVisibility(View.VISIBLE);
			} else {
				// Hiding the text on the other rows clears what a recycled row may still show from
				// an earlier position.
				holder.tvChild.setVisibility(View.GONE);
			}
		}

		// 商品类型以及品牌共用一个适配器(商品类型以及品牌显示对号标志)
		if (mArrowOrDraw == true) {
			imagestyle = sp.getInt("fiveIndex", 0);
			int brandid = sp.getInt("brandId", 0);
			holder.ivArrow = (ImageView) convertView
					.findViewById(R.id.menu_right_imageview);
			if (imagestyle == position) {
				// A stored brandId of 0 never shows the mark; with a stored brandId of 5,
				// fiveIndex 2 and mBrandId 5, only row 2 shows ok_n.
				if (brandid != 0 && brandid == mBrandId) {
					holder.ivArrow.setImageResource(R.drawable.ok_n);
					holder.ivArrow.setVisibility(View.VISIBLE);
				}
			} else {
				holder.ivArrow.setVisibility(View.GONE);
			}
		}
		holder.tvContent.setText(mContent.get(position));

		return convertView;
	}

	// 列表项视图
	private class ViewHolder {
		TextView tvContent;
		TextView tvChild;
		ImageView ivArrow;
	}

}
