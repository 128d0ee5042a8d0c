package com.velnono.decorationgallery.ui;

import android.app.Activity;

public class CropImageActivity extends Activity {
}
