package com.velnono.decorationgallery.ui;

import android.app.Activity;

public class InspirationDetailsActivity extends Activity {
}
