/*
 * Shows a sticker picker for one conversation. The 186 bundled sticker images are laid out in five
 * section grids, and each sticker with a stored last-used time also appears in a favourites grid,
 * newest first. Tapping a sticker closes the screen, sends it through Api to the user_id from the
 * intent extras and stores the current time under its "sticker_<id>" key. A long press on a
 * favourite stores 0, which drops it from favourites the next time the picker is built. The five
 * header images scroll to their section's grid.
 */
package com.zalnelor.chat_invisible;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayout;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.zalnelor.chat_invisible.addons.AdjustableImageView;
import com.zalnelor.chat_invisible.addons.Preferences;
import com.zalnelor.chat_invisible.model.Sticker;
import com.zalnelor.chat_invisible.parser.Api;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StickerActivity extends AppCompatActivity implements View.OnClickListener {

	private Api api;
	private Display display;
	private ScrollView scroll;
	private GridLayout gridFavourite, grid1, grid2, grid3, grid4, grid5;
	private ImageView s1, s2, s3, s4, s5;
	/**
	 * Shared by every addSticker call; each call opens the stream and closes it again before
	 * returning.
	 */
	private InputStream istr;
	/**
	 * Set in showStickers before the first addSticker call, which opens assets through it.
	 */
	private AssetManager assetManager;
	/**
	 * A quarter of the display width, used as each sticker's maximum width; a 1080 px display
	 * gives 270 px.
	 */
	private int width;
	private long user_id;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stickers);
        
        display = getWindowManager().getDefaultDisplay();
		width = display.getWidth() / 4;
		
		scroll 				= (ScrollView)findViewById(R.id.stickers_scroll);
		gridFavourite 		= (GridLayout)findViewById(R.id.stickers_grid_favourite);
		grid1 				= (GridLayout)findViewById(R.id.stickers_grid1);
		grid2 				= (GridLayout)findViewById(R.id.stickers_grid2);
		grid3 				= (GridLayout)findViewById(R.id.stickers_grid3);
		grid4 				= (GridLayout)findViewById(R.id.stickers_grid4);
		grid5 				= (GridLayout)findViewById(R.id.stickers_grid5);
		s1 					= (ImageView)findViewById(R.id.stickers_s1);
		s2 					= (ImageView)findViewById(R.id.stickers_s2);
		s3 					= (ImageView)findViewById(R.id.stickers_s3);
		s4 					= (ImageView)findViewById(R.id.stickers_s4);
		s5 					= (ImageView)findViewById(R.id.stickers_s5);

		s1.setOnClickListener(this);
		s2.setOnClickListener(this);
		s3.setOnClickListener(this);
		s4.setOnClickListener(this);
		s5.setOnClickListener(this);
		
		Bundle extras = getIntent().getExtras(); 
		// Without extras there is no user_id to send to, so the screen closes before any sticker
		// is built.
		if (extras != null) {
			user_id = extras.getLong("user_id");
			
			api = new Api(StickerActivity.this);

			showStickers();
		} else {
			finish();
		}
	}

	private void showStickers() {
		assetManager = getAssets();
		
		List<Sticker> stickers = new ArrayList<>();
		int i = 1;
		// Every id from 1 to 186 gets a section entry, and any id whose stored time is above 0 is
		// also collected as a favourite.
		while (i <= 186) {
			addSticker(i, false);
			if (Preferences.getLong(this, "sticker_" + i) > 0) {
				stickers.add(new Sticker(i, Preferences.getLong(this, "sticker_" + i)));
			}
			i++;
		}

		if (stickers.size() > 0) {
			// Most recently used stickers first
			Collections.sort(stickers, new Comparator<Sticker>() {
				@Override
				public int compare(Sticker s1, Sticker s2) {
					long a = s1.getTime();
					long b = s2.getTime();
					// Sorts in descending order of time: for times 500 and 900, compare(500, 900)
					// returns 1, so 900 comes first.
					return a < b ? 1 : a == b ? 0 : -1;
				}
			});

			// Favourites get a second view of the same image, added in sorted order.
			for (i = 0; i < stickers.size(); i++) {
				addSticker(stickers.get(i).getId(), true);
			}

			gridFavourite.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads assets/stickers/<i>.png into a new image view capped at width, wires its click and
	 * long press, and adds it to the favourites grid or to the section grid for its id.
	 */
	private void addSticker(int i, boolean isFavourite) {
		try {
			istr = assetManager.open("stickers/" + i + ".png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bitmap bitmap = BitmapFactory.decodeStream(istr);
		try {
			if (istr != null)
				istr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		AdjustableImageView imageView = new AdjustableImageView(this);
		imageView.setAdjustViewBounds(true);
		imageView.setImageBitmap(bitmap);
		imageView.setMaxWidth(width);

		final int finalI = i;
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The screen is finished first; the send and the timestamp save still run within
				// this same click.
				StickerActivity.this.finish();
				api.sendSticker(StickerActivity.this, finalI, user_id);
				// showStickers reads this timestamp to pick and order the favourites.
				Preferences.saveLong(StickerActivity.this, "sticker_" + finalI, System.currentTimeMillis());
			}
		});

		if (isFavourite) {
			imageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Only the stored time changes; the view stays in the grid until the picker is
					// built again.
					Preferences.saveLong(StickerActivity.this, "sticker_" + finalI, 0);
					return true;
				}
			});

			gridFavourite.addView(imageView);
		} else {
			imageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returning true consumes the long press with no other effect.
					return true;
				}
			});

			// The ranges don't overlap and together cover 1 to 186, holding 48, 48, 32, 40 and 18
			// stickers; an id outside them is added to no grid.
			if (i >= 1 && i <= 48) {
				grid1.addView(imageView);
			}
			if (i >= 49 && i <= 96) {
				grid2.addView(imageView);
			}
			if (i >= 97 && i <= 128) {
				grid3.addView(imageView);
			}
			if (i >= 129 && i <= 168) {
				grid4.addView(imageView);
			}
			if (i >= 169 && i <= 186) {
				grid5.addView(imageView);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.stickers_s1:
				// Posted to the scroll view's queue, so the smooth scroll to the top of the
				// section grid runs after this click returns.
				scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        scroll.smoothScrollTo(0, grid1.getTop());
                    }
                });
				break;

			case R.id.stickers_s2:
				scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        scroll.smoothScrollTo(0, grid2.getTop());
                    }
                });
				break;
				
			case R.id.stickers_s3:
				scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        scroll.smoothScrollTo(0, grid3.getTop());
                    }
                });
				break;
				
			case R.id.stickers_s4:
				scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        scroll.smoothScrollTo(0, grid4.getTop());
                    }
                });
				break;
				
			case R.id.stickers_s5:
				scroll.post(new Runnable() {
                    @Override
                    public void run() {
                        scroll.smoothScrollTo(0, grid5.getTop());
                    }
                });
				break;
		}
	}
}
