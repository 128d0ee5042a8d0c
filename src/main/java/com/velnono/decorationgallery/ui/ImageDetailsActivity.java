package com.velnono.decorationgallery.ui;

import android.app.Activity;

public class ImageDetailsActivity extends Activity {
}
